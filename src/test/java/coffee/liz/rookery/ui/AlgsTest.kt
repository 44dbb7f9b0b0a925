/*
 * Drives the algorithm screens of the running app. It picks a set and marks a case learning or
 * known. It then chooses among the listed algorithms or types one that must solve the case. A
 * drill then records graded reviews. Each step waits on the repo's alg prefs or reviews, because
 * writes reach them only after the UI acts.
 */
package coffee.liz.rookery.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import coffee.liz.rookery.algs.AlgSets
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.android.App
import coffee.liz.rookery.monoMillis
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
class AlgsTest {
    @get:Rule val app = App()

    /**
     * Each click is followed by 100 ms of advanced time so the UI settles.
     */
    private fun click(t: String) { app.compose.onNodeWithText(t).performClick(); app.advance(100) }
    private fun seen(t: String) = assertTrue(t, t in app.texts())
    /**
     * The stored status and chosen algorithm for PLL Ua, under the key set:case.
     */
    private fun ua() = app.model.repo.algPrefs()["pll:Ua"]

    @Test fun pickSetMarkAndChooseAnAlg() {
        app.until { app.model.scramble.isNotEmpty() }; click("[algs]")
        // The counts line ends with the set size: 21 cases for PLL and 57 for OLL.
        seen("0 known · 0 learning · 21")
        click("[OLL]"); seen("0 known · 0 learning · 57"); seen("oll:1")
        click("[PLL]"); click("pll:Ua"); seen("PLL Ua")
        click("[learning]"); app.until { ua()?.first == AlgStatus.LEARNING }
        seen("0 known · 1 learning · 21")
        click("[known]"); app.until { ua()?.first == AlgStatus.KNOWN }
        val algs = AlgSets.cases("pll").first { it.name == "Ua" }.algs
        // Choosing the second listed algorithm stores it, while choosing the first stores null.
        click(algs[1]); app.until { ua()?.second == algs[1] }
        click(algs[0]); app.until { ua()?.second == null }
        val field = app.compose.onNodeWithContentDescription("your own algorithm for Ua")
        // R U R' U' does not solve Ua, so [use] stays disabled with a note.
        field.performTextInput("R U R' U'"); app.advance(100)
        app.compose.onNodeWithText("[use]").assertIsNotEnabled()
        seen("only saved if it solves this case")
        // The typed text is normalised before it is checked and stored: parentheses are dropped
        // and double spaces collapsed.
        field.performTextReplacement("(${algs[1]})  U"); app.advance(100)
        app.compose.onNodeWithText("[use]").assertIsEnabled()
        click("[use]"); app.until { ua()?.second == "${algs[1]} U" }
    }

    /**
     * Uses a narrow portrait layout. The case is marked learning directly in the repo so the drill
     * has one item.
     */
    @Test @Config(qualifiers = "w400dp-h800dp") fun drillRevealsGradesAndCounts() {
        app.until { app.model.scramble.isNotEmpty() }
        app.model.repo.setAlgStatus("pll:Ua", AlgStatus.LEARNING)
        click("[algs]"); click("[drill]")
        // Waits more than 2,100 ms of monotonic time before revealing.
        val t = monoMillis(); app.until { monoMillis() - t > 2_100 }
        click("[show]"); seen("PLL Ua")
        click("[had it]"); app.until { "1/1" in app.texts() }
        val r = app.model.repo.reviews().single()
        // Review items are named alg:<set>:<case>, and "had it" grades GOOD.
        assertEquals("alg:pll:Ua" to Grade.GOOD, r.item to r.grade)
        // Space reveals the next card, and X then marks it missed, which gives AGAIN.
        app.compose.onRoot().performKeyInput { pressKey(Key.Spacebar) }; app.advance(100)
        seen("[missed]")
        app.compose.onRoot().performKeyInput { pressKey(Key.X) }; app.until { "1/2" in app.texts() }
        // Sorting puts GOOD first, so the check does not depend on the order in which the repo
        // returns reviews.
        assertEquals(listOf(Grade.GOOD, Grade.AGAIN), app.model.repo.reviews().map { it.grade }.sortedBy { it != Grade.GOOD })
    }
}
