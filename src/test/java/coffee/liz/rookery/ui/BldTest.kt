/*
 * Drives the blindfold trainer in the running app: pair-to-word and word-to-pair drills, sticker
 * naming and finding on a drawn cube, a full memo round with recall checks, and the drill helpers
 * beneath them. Tests seed words through the model, wait until the derived pair list reflects
 * them, and then read screen texts and repo reviews. A review's item prefix (p2w:, w2p:, name:,
 * find:) names its drill.
 */
package coffee.liz.rookery.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import coffee.liz.rookery.android.App
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.puzzle.Puzzles
import org.robolectric.annotation.GraphicsMode
import coffee.liz.rookery.srs.Grade
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    /**
     * Waits for the first scramble, seeds the words and waits until every pair is derived. It then
     * opens the given mode from the blindfolded screen.
     */
    private fun open(mode: String, words: Map<String, String>) {
        app.until { app.model.scramble.isNotEmpty() }
        words.forEach { (p, w) -> app.model.setPrimaryWord(p, w) }
        app.until { app.model.derived.pairs.size == words.size }
        click("[blindfolded]")
        click("[$mode]")
    }

    /**
     * Each click advances 50 ms so the UI settles.
     */
    private fun click(text: String) {
        app.compose.onNodeWithText(text).performClick()
        app.advance(50)
    }

    private fun reviews(prefix: String) = app.model.repo.reviews().filter { it.item.startsWith(prefix) }

    @Test fun pairToWordBatchRevealMissNext() {
        val words = mapOf("AB" to "apple", "CD" to "cat", "EF" to "elf", "GH" to "ghost", "IJ" to "ink", "KL" to "kale")
        open("pair → word", words)
        app.model.addWord("AB", "ant"); app.model.setPairNote("AB", "a red one")
        // The pairs currently on screen, in display order.
        val shown = { app.texts().filter { it in words } }
        val batch = shown()
        // Three of the six pairs are shown at once, with all their words hidden.
        assertEquals(3, batch.size)
        assertTrue(words.values.none { it in app.texts() })
        // Space reveals the batch's words along with the hint for marking the second pair missed.
        app.compose.onRoot().performKeyInput { pressKey(Key.Spacebar) }
        app.advance(50)
        assertTrue(app.texts().containsAll(batch.map { words[it] } + "2: mark missed"))
        app.compose.onRoot().performKeyInput { pressKey(Key.Two) }
        app.advance(50)
        assertTrue("missed" in app.texts())
        click("[next]")
        // [next] grades the whole batch: the missed pair gets AGAIN and the others do not.
        app.until { reviews("p2w:").size == 3 }
        val graded = reviews("p2w:").associate { it.item.removePrefix("p2w:") to it.grade }
        assertEquals(batch.toSet(), graded.keys)
        assertEquals(Grade.AGAIN, graded[batch[1]])
        assertTrue(graded.filterKeys { it != batch[1] }.values.none { it == Grade.AGAIN })
        assertTrue("2/3" in app.texts())
        // The score counts two of three, and the new batch opens on a pair that was not in the
        // last one.
        assertTrue(shown()[0] !in batch)
    }

    @Test fun wordToPairTakesAPairWithTheSameWordAndTabGivesUp() {
        // AB and CD share one word apart from case, so either pair answers either card.
        open("word → pair", mapOf("AB" to "owl", "CD" to "Owl"))
        val field = app.compose.onNode(hasSetTextAction())
        // Whichever pair's word is shown first decides the expected answers.
        val first = if ("owl" in app.texts()) "AB" else "CD"
        // A lower-case answer is accepted, and the pair is then shown.
        field.performTextInput(first.lowercase())
        app.advance(50)
        assertTrue(first in app.texts())
        // After 600 ms, the next card shows the other pair's word.
        app.advance(600)
        assertTrue((if (first == "AB") "Owl" else "owl") in app.texts())
        // Answering with the first pair is accepted because the word matches, and the review goes
        // to the pair actually shown.
        field.performTextInput(first)
        app.advance(650)
        // Tab gives up on the third card, which records AGAIN.
        field.performKeyInput { pressKey(Key.Tab) }
        app.advance(50)
        // In time order, the reviews are the first pair, the other pair, then the first pair
        // again.
        assertEquals(listOf(first, if (first == "AB") "CD" else "AB", first), reviews("w2p:").sortedBy { it.at }.map { it.item.removePrefix("w2p:") })
        assertEquals(listOf(false, false, true), reviews("w2p:").sortedBy { it.at }.map { it.grade == Grade.AGAIN })
        assertTrue("2/3" in app.texts())
    }

    @Test fun fewPairsEachNewCardOrBatchStartsFresh() {
        // With a single pair, every card repeats it and each answer starts a fresh card.
        val words = mutableMapOf("AC" to "ace")
        open("word → pair", words)
        val field = app.compose.onNode(hasSetTextAction())
        repeat(2) { field.performTextInput("ac"); app.advance(650) }
        assertEquals(2, reviews("w2p:").size)
        // Adds a second pair and switches to pair → word.
        words["GK"] = "gecko"; app.model.setPrimaryWord("GK", "gecko")
        app.until { app.model.derived.pairs.size == 2 }
        click("[pair → word]")
        var recorded = 0
        // In each round, space first reveals and then moves on, recording one review per shown
        // pair.
        for (round in 1..6) {
            // The third pair is added before round 4 but only appears from round 5, because round
            // 4's batch is already on screen.
            if (round == 4) { words["JL"] = "jelly"; app.model.setPrimaryWord("JL", "jelly"); app.until { app.model.derived.pairs.size == 3 } }
            // Two pairs until the third is added; after that, whole batches of three distinct pairs.
            val batch = app.texts().filter { it in words }
            assertEquals(if (round <= 4) setOf("AC", "GK") else words.keys, batch.toSet())
            assertEquals(batch.toSet().size, batch.size)
            assertTrue(words.values.none { it in app.texts() })
            repeat(2) { app.compose.onRoot().performKeyInput { pressKey(Key.Spacebar) }; app.advance(50) }
            recorded += batch.size
            assertEquals(recorded, reviews("p2w:").size)
        }
    }

    /**
     * Native graphics mode makes the screenshot hold real pixels, so sticker colours can be read.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun targetsNameThenFindCorners() {
        open("targets", emptyMap())
        val scheme = app.model.bld.setup.scheme
        // Typing "a" names the sticker on show. The review item is name:<c or e>:<home index>.
        app.compose.onNode(hasSetTextAction()).performTextInput("a")
        app.advance(50)
        val named = reviews("name:").single()
        // The sixth character is the piece-type letter that follows name:.
        val type = if (named.item[5] == 'c') PieceType.CORNER else PieceType.EDGE
        val home = named.item.substringAfterLast(':').toInt()
        // The answer counts as right exactly when the scheme letter for that sticker is A.
        assertEquals(scheme.letter(type, home) == 'A', named.grade != Grade.AGAIN)
        // The feedback shows the right letter and the sticker's name.
        assertTrue("${scheme.letter(type, home)}  ${Cube3.stickerName(type, home)}" in app.texts())
        // Find mode is opened and the piece-type buttons clicked, so that the next question asks
        // for a corner. Its letter follows the "find the corner" text.
        click("[find]")
        click("[edges]")
        click("[corners]")
        val texts = app.texts()
        val letter = texts[texts.indexOf("find the corner") + 1].single()
        val png = app.shot()
        val palette = Puzzles.colors(Puzzle.CUBE3).map { rgb(it).toArgb() }
        val stickers = app.compose.onAllNodesWithContentDescription("sticker")
        val state = IntArray(54)
        // Maps the 12 by 9 grid of the drawn net to facelet slots. Each 3 by 3 block at (col/3,
        // row/3) is the face at that index in the list, and cells off the net are dropped. For
        // example, cell 15 is row 1, col 3, so it falls in block (1,0), face 0, slot 3.
        val slots = (0 until 108).mapNotNull { i ->
            val (row, col) = i / 12 to i % 12
            listOf(1 to 0, 2 to 1, 1 to 1, 1 to 2, 0 to 1, 3 to 1).indexOfFirst { it == col / 3 to row / 3 }
                .takeIf { it >= 0 }?.let { it * 9 + row % 3 * 3 + col % 3 }
        }
        // The sticker nodes are taken in the same row-major order. The pixel at each one's centre
        // is matched against the palette to fill the state.
        slots.forEachIndexed { i, slot ->
            val c = stickers[i].fetchSemanticsNode().boundsInWindow.center
            state[slot] = palette.indexOf(png.getPixel(c.x.toInt(), c.y.toInt()))
        }
        // The home of the asked letter. Its position is found through the tracer's per-position
        // homes of the state read from the screen.
        val want = scheme.position(PieceType.CORNER, letter)!!
        val where = Tracer(app.model.bld.setup).homes(state, PieceType.CORNER).indexOf(want)
        // Clicking the sticker at that corner position answers right.
        stickers[slots.indexOf(Cube3.slotOf(PieceType.CORNER, where))].performClick()
        app.advance(50)
        val found = reviews("find:").single()
        assertEquals("find:c:$want" to false, found.item to (found.grade == Grade.AGAIN))
        // Two questions are graded, so the score is 1/2 or 2/2 depending on the naming answer.
        assertTrue("${if (named.grade == Grade.AGAIN) 1 else 2}/2" in app.texts())
    }

    @Test fun memoRoundThroughDelayRecallAndResults() {
        open("memo", emptyMap())
        // Waits up to 60 s for the round to reach its [done] button.
        app.until(60_000) { "[done]" in app.texts() }
        // The scramble is the long text made only of move characters.
        val scramble = app.texts().first { t -> t.count { it == ' ' } > 10 && t.all { it in "URFDLBw2' " } }
        val tracer = Tracer(app.model.bld.setup)
        val state = app.model.bld.setup.stateOf(scramble)
        // The tracer's corner and edge letter strings are the correct memo.
        val (corners, edges) = PieceType.entries.map { tracer.letters(tracer.trace(state, it)) }
        app.compose.onNodeWithContentDescription("corner memo").performTextInput(corners)
        app.compose.onNodeWithContentDescription("edge memo").performTextInput(edges)
        app.advance(50)
        // Stepping back one target moves the position display to edges.length - 1 out of
        // edges.length.
        app.compose.onNodeWithContentDescription("previous target").performClick()
        app.advance(50)
        assertTrue("  ${edges.length - 1}/${edges.length}  " in app.texts())
        // The 10 s pause choice is saved as a preference.
        click("[10s]")
        assertEquals("10", app.model.repo.pref("bld.execPause"))
        click("[done]")
        // [done] shows a count of 10 that then ticks down, and [skip] ends it.
        assertTrue("10" in app.texts())
        app.until { "9" in app.texts() }
        click("[skip]")
        app.compose.onNodeWithContentDescription("corner recall").performTextInput(corners)
        // The edge recall is missing its last letter.
        app.compose.onNodeWithContentDescription("edge recall").performTextInput(edges.dropLast(1))
        app.advance(50)
        click("[check]")
        val texts = app.texts()
        // The check reports a DNF with a memory error at the last edge target and a score of 0/1.
        // Parity is shown when the corner string has odd length.
        assertTrue(texts.toString(), texts.containsAll(listOf("DNF", "ok", "memory error", "Recall differs from trace at target ${edges.length}.",
            if (corners.length % 2 == 1) "parity" else "no parity", "0/1")))
        val memo = app.model.repo.memoSessions().single()
        // pairs is half the letter total, rounded up, so 7 + 12 letters gives 10. recalled is 0
        // after the error.
        assertEquals((corners.length + edges.length + 1) / 2 to 0, memo.pairs to memo.recalled)
        assertEquals("peck.", app.model.penguinSays)
        // [next] deals a new scramble.
        click("[next]")
        app.until(60_000) { "[done]" in app.texts() }
        assertTrue(scramble !in app.texts())
    }

    @Test fun drillsGradeThroughFsrsPickAvoidingRecentItemsAndAskOnlyFairQuestions() {
        app.until { app.model.scramble.isNotEmpty() }
        // A gymStats record with r of "mm" is stored for AB directly through the store.
        app.model.repo.store.transact { set("pair", "AB", "gymStats", buildJsonObject { put("r", "mm") }) }
        val bld = app.model.bld
        // That record counts as two reps, two lapses and two recent misses.
        assertEquals(Triple(2, 2, 2), bld.memory("p2w:AB")!!.let { Triple(it.reps, it.lapses, bld.recentMisses("p2w:AB")) })
        // A right answer in 3000 ms is graded HARD. It adds a rep and leaves the miss count as it
        // was.
        assertEquals(Grade.HARD, bld.record("p2w:AB", true, 3000))
        assertEquals(Triple(3, 2, 2), bld.memory("p2w:AB")!!.let { Triple(it.reps, it.lapses, bld.recentMisses("p2w:AB")) })
        // When a of the two items is avoided, only b is picked.
        assertEquals(setOf("b"), List(50) { bld.pick(listOf("a", "b"), listOf("a")) }.toSet())
        // When three of four items are avoided, picks come only from w and x: y and z stay
        // excluded, but x does not.
        assertEquals(setOf("w", "x"), List(100) { bld.pick(listOf("w", "x", "y", "z"), listOf("x", "y", "z")) }.toSet())
        val setup = bld.setup
        // pairOnCube gives null for AB and finds CJ as an edge with the values 2 and 9. CD lands
        // as either piece type depending on the seed.
        assertNull(pairOnCube(setup, "AB", Random))
        assertEquals(Triple(PieceType.EDGE, 2, 9), pairOnCube(setup, "CJ", Random))
        assertEquals(PieceType.entries.toSet(), List(30) { pairOnCube(setup, "CD", Random(it))!!.first }.toSet())
        val tracer = Tracer(setup)
        val asked = listOf(1, 2, 3, 5, 6, 7)
        repeat(30) {
            // Each generated question's home matches the tracer's home at its position, and it is
            // never an already asked home nor 0, 4 or 17.
            val q = newTargetsQuestion(setup, tracer, setOf(PieceType.CORNER), asked.map { "find:c:$it" })
            assertEquals(q.home, tracer.homes(q.state, PieceType.CORNER)[q.where])
            assertTrue(q.home !in asked + listOf(0, 4, 17))
        }
    }
}
