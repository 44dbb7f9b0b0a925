/*
 * Drives the letter pair editor on the blindfolded tab. The open helper seeds primary words
 * through the model, waits for them to reach the derived state, then navigates to the letter pairs
 * screen. Tests edit words, notes and images through the UI and check the repository, using a
 * temporary folder for generated PNGs and a local stub server for image search. Screen pixels are
 * read from native-mode screenshots to compare grid cell colours.
 */
package coffee.liz.rookery.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import coffee.liz.rookery.android.App
import coffee.liz.rookery.stubs.ImageSearchServer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class PairsTest {
    @get:Rule val app = App()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Reads straight from the repository, bypassing the derived UI state.
     */
    private fun pair(p: String) = app.model.repo.letterPairs()[p]

    private fun open(vararg words: Pair<String, String>) {
        app.until { app.model.scramble.isNotEmpty() }
        words.forEach { (p, w) -> app.model.setPrimaryWord(p, w) }
        // Assumes an empty repository, so the derived pair count equals the number of seeded words
        // once they have arrived.
        app.until { app.model.derived.pairs.size == words.size }
        click("[blindfolded]")
        click("[letter pairs]")
    }

    /**
     * Several buttons share a label, such as the word and note [save], so i chooses among matches
     * in tree order.
     */
    private fun click(text: String, i: Int = 0) {
        app.compose.onAllNodesWithText(text)[i].performClick()
        app.advance(50)
    }

    private fun type(description: String, text: String) {
        app.compose.onNodeWithContentDescription(description).performTextInput(text)
        app.advance(50)
    }

    /**
     * Writes a black PNG of w by 400 pixels; widths differ so two images can be told apart.
     */
    private fun png(name: String, w: Int = 800) = File(tmp.root, name).apply { ImageIO.write(BufferedImage(w, 400, BufferedImage.TYPE_INT_RGB), "png", this) }

    /**
     * Samples the colour at the centre of the node with this content description in a fresh
     * screenshot.
     */
    private fun pixel(description: String): Int {
        val shot = app.shot()
        val c = app.compose.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow.center
        return shot.getPixel(c.x.toInt(), c.y.toInt())
    }

    @Test fun editorWordNoteOtherWordsAndGrid() {
        open("CD" to "cat")
        // Writes gym stats for EF directly to the store, which should tint its grid cell, unlike
        // EG which has none.
        app.model.repo.store.transact { set("pair", "EF", "gymStats", buildJsonObject { put("r", "mm") }) }
        app.until { app.model.derived.pairs["EF"] != null }
        assertNotEquals(pixel("EG"), pixel("EF"))
        assertTrue("   1 / 552" in app.texts())
        type("type a letter pair", "ab")
        assertTrue("no word yet" in app.texts())
        // Surrounding spaces are trimmed before saving, giving "apple".
        type("main word for AB", " apple ")
        click("[save]")
        type("note for AB", "red")
        // Index 1 is the note's [save], below the word's.
        click("[save]", 1)
        app.compose.onNode(hasSetTextAction() and hasText("add word")).performTextInput("ant")
        click("[add]")
        assertEquals(Triple("apple", setOf("apple", "ant"), "red"), pair("AB")!!.let { Triple(it.primary, it.words, it.note) })
        // The first primary word is recorded as a change from null.
        assertEquals(listOf(null to "apple"), app.model.repo.wordHistory().filter { it.pair == "AB" }.map { it.from to it.to })
        // The counter moves from 1 to 2 once AB has a word alongside CD.
        app.until { app.texts().containsAll(listOf("other words", "ant", "   2 / 552")) }
        app.compose.onNodeWithContentDescription("make ant the main word").performClick()
        app.until { app.model.derived.pairs["AB"]?.primary == "ant" }
        app.compose.onNodeWithContentDescription("remove apple").performClick()
        app.advance(50)
        // Promoting ant and removing apple leaves ant as both the primary and the only word.
        assertEquals("ant" to setOf("ant"), pair("AB")!!.let { it.primary to it.words })
        app.compose.onNodeWithContentDescription("CD cat").performClick()
        app.advance(50)
        app.compose.onNodeWithContentDescription("main word for CD").assertExists()
        // Opening CD from the grid replaces the AB editor, so the typed pair is cleared.
        assertTrue("ab" !in app.texts())
    }

    @Test fun imageFromFileAndClipboardThenRemoved() {
        open("AB" to "apple")
        app.compose.onNodeWithContentDescription("AB apple").performClick()
        app.advance(50)
        click("[file]")
        val activity = app.compose.activity
        var asked: Intent? = null
        app.until { shadowOf(activity).nextStartedActivityForResult?.also { asked = it.intent } != null }
        // Answers the file picker with a generated PNG through the activity shadow.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(png("a.png"))))
        app.until { pair("AB")?.image != null }
        val fromFile = pair("AB")!!.image!!
        assertNotNull(app.model.blob(fromFile))
        app.until { "no image" !in app.texts() }
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // Plain text is not an image, so paste must report that and keep the current picture.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "not a picture"))
        click("[paste]")
        app.until { "no picture on the clipboard." in app.texts() }
        // A clip with an image/png type and a file URI is taken as a picture; the narrower PNG
        // must yield a new blob id.
        clipboard.setPrimaryClip(ClipData(ClipDescription("pic", arrayOf("image/png")), ClipData.Item(Uri.fromFile(png("b.png", 300)))))
        click("[paste]")
        app.until { pair("AB")?.image.let { it != null && it != fromFile } }
        click("[remove]")
        assertNull(pair("AB")!!.image)
        app.until { "no image" in app.texts() }
    }

    @Test fun imageFromSearchResults() {
        open("AB" to "penguin")
        app.compose.onNodeWithContentDescription("AB penguin").performClick()
        app.advance(50)
        click("[search]")
        // Without a saved Brave key the search stops before any request.
        assertTrue("No Brave key (see settings)." in app.texts())
        // The stub serves these files; only names matching the word come back, with underscores
        // shown as spaces, so walrus is excluded.
        png("Emperor_penguin.png"); png("penguin_chick.png"); png("walrus.png")
        ImageSearchServer.start(tmp.root, "key").use {
            // A wrong key makes the stub answer 401, which the pane shows as text.
            app.model.changeBraveKey("wrong")
            click("[search]", 1)
            app.until { "the server said 401" in app.texts() }
            app.model.changeBraveKey("key")
            click("[search]", 1)
            // Both hits must have thumbnails before one is chosen.
            app.until { app.model.thumbs.size == 2 }
            assertEquals(listOf("Emperor penguin", "penguin chick"), app.model.imageHits.map { it.title })
            app.compose.onNodeWithContentDescription("use picture: penguin chick").performClick()
            // Choosing a hit stores the image and clears the results list.
            app.until { pair("AB")?.image != null && app.model.imageHits.isEmpty() }
        }
        // The image must already be stored by the time the stub server closes at the end of use.
        assertNotNull(app.model.blob(pair("AB")!!.image!!))
    }
}
