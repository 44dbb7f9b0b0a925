/*
 * Checks move parsing and inversion and the cube state after turns. Then it checks
 * ScrambleTracker, which follows turns against a scramble and asks a solver for a new plan when
 * they stray.
 */
package coffee.liz.rookery.puzzle

import coffee.liz.rookery.scramble.TnoodleScrambler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PuzzleTest {
    /**
     * Applies alg to a solved 3x3 and reads it out as a 54-letter facelet string.
     */
    private fun facelets(alg: String) = Cube3x3.facelets(NxnCube(3).apply(alg))

    @Test fun notationLayersAndErrors() {
        // Opposite faces share the first value, and layers count from the R, U or F side. So L is
        // layer 2 with three quarter turns, M is the middle layer turned like L, and y2 turns all
        // three layers twice. Parentheses are ignored.
        assertEquals(listOf(Move(0, setOf(0), 1), Move(0, setOf(2), 3), Move(0, setOf(1), 3), Move(1, setOf(0, 1, 2), 2)),
            Notation.parse("(R L) M y2", 3))
        // On a 4x4, Fw covers layers 0 and 1, 3F2' is a half turn of layer 2, and D' is one
        // quarter turn of layer 3.
        assertEquals(listOf(Move(2, setOf(0, 1), 2), Move(2, setOf(2), 2), Move(1, setOf(0, 1, 2), 1), Move(1, setOf(3), 1)),
            Notation.parse("Fw2 3F2' 3Uw D'", 4))
        // The rejected inputs are an unknown face, 3Rw on a cube with fewer than three layers to
        // turn, M on an even cube, and a prime placed before the 2.
        for ((alg, n) in listOf("R Q" to 3, "3Rw" to 2, "M" to 4, "R'2" to 3))
            assertThrows(alg, IllegalArgumentException::class.java) { Notation.parse(alg, n) }
        // Inversion reverses the order and flips each turn, and half turns lose their prime.
        assertEquals("D2 F U2 R'", Notation.invert("R U2' F' D2"))
        assertEquals("F' U' R'", Notation.invert("(R U) F"))
    }

    @Test fun cubeTurnsAndSolvedState() {
        // The string lists the U, R, F, D, L and B faces in that order, nine letters each.
        assertEquals("UUFUUFUUFRRRRRRRRRFFDFFDFFDDDBDDBDDBLLLLLLLLLUBBUBBUBB", facelets("R"))
        assertTrue(NxnCube(3).apply("R U R' U' ".repeat(6)).isSolved)
        assertFalse(NxnCube(3).apply("x").isSolved)
        // On the 4x4, Rw, Rw2 and r add up to a full turn of the outer two layers, while Rw R'
        // leaves the inner slice turned.
        assertTrue(NxnCube(4).apply("Rw Rw2 r").isSolved)
        assertFalse(NxnCube(4).apply("Rw R'").isSolved)
        // faceTurns rewrites wide turns and rotations as face turns in a fixed frame. Rw' becomes
        // L' with an x' that the x cancels, and after y' the R' becomes an F'.
        assertEquals(listOf("L'", "F", "F'"), Cube3x3.faceTurns("Rw' x F y'  R'"))
        assertThrows(IllegalArgumentException::class.java) { Cube3x3.faceTurns("M") }
    }

    @Test fun trackerPlansFollowsReplansAndCorrects() {
        val solver = TnoodleScrambler()::solve3x3
        // The solver takes facelets and returns a solution, or null when the string is not a
        // reachable state.
        assertEquals("U' R'", solver(facelets("R U")))
        assertNull(solver("U".repeat(54)))
        val t = ScrambleTracker(solver)
        t.reset("U D R", Cube3x3.SOLVED)
        assertEquals(listOf("U", "D", "R"), t.plan)
        // D is matched out of order as index 1, and U' in place of U leaves U2 for that step.
        t.move("D"); t.move("U'")
        assertEquals(setOf(1), t.done)
        assertEquals(listOf("U2", "R"), t.plan)
        // A turn outside the plan sets corrected and clears done, and a new plan is then followed.
        t.move("F")
        assertTrue(t.corrected && t.done.isEmpty())
        t.plan.toList().forEach(t::move)
        assertTrue(t.scrambled && t.done == t.sequence.indices.toSet())
        assertEquals(facelets("U D R"), t.facelets)
        // The same call a second time returns false.
        assertTrue(t.correct(Cube3x3.SOLVED))
        assertFalse(t.correct(Cube3x3.SOLVED))
        assertTrue(t.solved)
        // After syncing to an impossible state, the tracker no longer knows the cube, and later
        // turns keep its facelets null.
        t.sync("U".repeat(54))
        assertFalse(t.known)
        t.move("R")
        assertNull(t.facelets)
    }
}
