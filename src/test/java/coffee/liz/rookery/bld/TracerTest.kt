/*
 * Checks Tracer. Traced targets must solve twenty seeded random scrambles for both piece types,
 * and their letters must parse back to the same targets. It also checks the mistake reports and
 * parse errors, that the setup's rotation turns the cube back, and how a custom letter scheme maps
 * letters and positions.
 */
package coffee.liz.rookery.bld

import coffee.liz.rookery.bld.PieceType.CORNER
import coffee.liz.rookery.bld.PieceType.EDGE
import coffee.liz.rookery.ui.randomScramble
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class TracerTest {
    private val setup = BldSetup()
    private val tracer = Tracer(setup)

    @Test fun tracedTargetsSolveEveryScrambleAndCountParity() {
        // A fixed seed makes the twenty scrambles the same on every run.
        val rng = Random(3)
        repeat(20) {
            val state = setup.stateOf(randomScramble(rng))
            for (type in PieceType.entries) {
                val targets = tracer.trace(state, type)
                assertNull(tracer.firstMistake(state, targets, type))
                assertTrue(tracer.isSolved(tracer.execute(state, targets), type))
                // The letters are lowercased before parsing, so this also shows that parse ignores
                // case.
                assertEquals(targets, tracer.parse(tracer.letters(targets).lowercase(), type).first)
            }
        }
        assertTrue(tracer.trace(setup.stateOf(""), EDGE).isEmpty())
        // One R turn leaves corner parity; R2 leaves none.
        assertEquals(listOf(true, false), listOf("R", "R2").map { tracer.hasParity(tracer.trace(setup.stateOf(it), CORNER)) })
    }

    @Test fun firstMistakeFindsWrongMissingAndSolvedTargets() {
        val plain = BldSetup(rotation = "")
        val tracer = Tracer(plain)
        val r = plain.stateOf("R")
        val targets = tracer.trace(r, EDGE)
        val wrong = tracer.parse("D", EDGE).first
        // A wrong first target is reported at index 0, at the position that target should have
        // been.
        assertEquals(Tracer.Mistake(0, targets[0].pos), tracer.firstMistake(r, wrong + targets.drop(1), EDGE))
        // A missing last target is reported at the last index.
        assertEquals(Tracer.Mistake(targets.size - 1, targets.last().pos), tracer.firstMistake(r, targets.dropLast(1), EDGE))
        // The trailing true marks a target given for a cube that is already solved for that piece
        // type.
        assertEquals(Tracer.Mistake(0, null, true), tracer.firstMistake(r, tracer.parse("X", CORNER).first, CORNER))
        assertEquals(listOf("UBR", "UFR", "DFR", "DBR"), tracer.wrongPieces(r, CORNER))
        // parse returns its error messages as the second element of the pair.
        assertEquals(listOf("'a' is on the buffer piece", "'y' isn't a corner letter"), tracer.parse("a-y C", CORNER).second)
    }

    @Test fun setupTurnsTheCubeBackToTheSolvingOrientation() {
        // With the default setup, applying "x y2 z'" gives the solved colours.
        assertArrayEquals(setup.solvedColors, setup.stateOf("x y2 z'"))
        assertArrayEquals(setup.stateOf("B"), setup.stateOf("y R"))
        assertFalse(BldSetup(rotation = "").solvedColors.contentEquals(setup.solvedColors))
        val scheme = LetterScheme(corners = "BACDEFGHIJKLMNOPQRSTUVWX")
        // The scheme swaps A and B for corners, so 'a' maps to corner 1, while edges keep their
        // default and 'a' maps to 0. 'z' maps to nothing.
        assertEquals(listOf<Any?>('B', 1, 0, null), listOf(scheme.letter(CORNER, 0), scheme.position(CORNER, 'a'), scheme.position(EDGE, 'a'), scheme.position(CORNER, 'z')))
        assertEquals("BAC", Tracer(setup.copy(scheme = scheme)).letters(listOf(0, 1, 2).map { Target(CORNER, it) }))
        // An edge scheme of only three letters is rejected when it is built.
        assertTrue(runCatching { LetterScheme(edges = "ABC") }.isFailure)
    }
}
