package coffee.liz.rookery.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import coffee.liz.rookery.android.App
import coffee.liz.rookery.srs.Grade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class BldTest {
    @get:Rule val app = App()

    private fun open(mode: String, words: Map<String, String>) {
        app.until { app.model.scramble.isNotEmpty() }
        words.forEach { (p, w) -> app.model.setPrimaryWord(p, w) }
        app.until { app.model.derived.pairs.size == words.size }
        click("[blindfolded]")
        click("[$mode]")
    }

    private fun click(text: String) {
        app.compose.onNodeWithText(text).performClick()
        app.advance(50)
    }

    private fun reviews(prefix: String) = app.model.repo.reviews().filter { it.item.startsWith(prefix) }

    @Test fun pairToWordBatchRevealMissNext() {
        val words = mapOf("AB" to "apple", "CD" to "cat", "EF" to "elf", "GH" to "ghost", "IJ" to "ink", "KL" to "kale")
        open("pair → word", words)
        app.model.addWord("AB", "ant"); app.model.setPairNote("AB", "a red one")
        val shown = { app.texts().filter { it in words } }
        val batch = shown()
        assertEquals(3, batch.size)
        assertTrue(words.values.none { it in app.texts() })
        app.compose.onRoot().performKeyInput { pressKey(Key.Spacebar) }
        app.advance(50)
        assertTrue(app.texts().containsAll(batch.map { words[it] } + "2: mark missed"))
        app.compose.onRoot().performKeyInput { pressKey(Key.Two) }
        app.advance(50)
        assertTrue("missed" in app.texts())
        click("[next]")
        app.until { reviews("p2w:").size == 3 }
        val graded = reviews("p2w:").associate { it.item.removePrefix("p2w:") to it.grade }
        assertEquals(batch.toSet(), graded.keys)
        assertEquals(Grade.AGAIN, graded[batch[1]])
        assertTrue(graded.filterKeys { it != batch[1] }.values.none { it == Grade.AGAIN })
        assertTrue("2/3" in app.texts())
        assertTrue(shown()[0] !in batch)
    }
}
