/*
 * Starts the app in a landscape 1280×800 dp window under Robolectric with native graphics. It
 * waits for a scramble to appear and checks that the scramble is among the texts on screen. It
 * then saves a PNG of the window and prints those texts.
 */
package coffee.liz.rookery.android

import android.graphics.Bitmap
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity under Robolectric, as the program joins it. It settles until the first scramble shows,
 * saves target/start.png of the window and prints the texts on screen. `mvn -B test -Dtest=StartTest` runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTest {
    @get:Rule val app = App()

    @Test fun startsOnTheTimerWithAScramble() {
        // The wait ends once the model holds a non-empty scramble, within App.until's default 20
        // s.
        app.until { app.model.scramble.isNotEmpty() }
        app.compose.waitForIdle()
        val texts = app.texts()
        // On failure the message lists every text found.
        assertTrue(texts.toString(), app.model.scramble in texts)
        val png = app.shot()
        // The path is relative to the working directory, so target must exist there.
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Rookery started; window saved to target/start.png; texts on screen:")
        texts.forEach { println("  $it") }
    }
}
