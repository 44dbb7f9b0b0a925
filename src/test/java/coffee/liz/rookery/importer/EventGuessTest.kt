/*
 * Checks how an event is guessed, first from csTimer scramble-type names and then from scramble
 * text alone, including inputs that give no guess.
 */
package coffee.liz.rookery.importer

import coffee.liz.rookery.model.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventGuessTest {
    /**
     * Unknown type names and null both map to null.
     */
    @Test fun csTimerTypes() {
        assertEquals(
            listOf(Event.E333, Event.E333OH, Event.E555BF, Event.E555, Event.E333MBF, Event.FTO, Event.SQ1, null, null),
            listOf("333", "333oh", "555bld", "555wca", "r3ni", "ftoso", "sq1h", "nope", null).map(EventGuess::fromCsTimerType),
        )
    }

    @Test fun scrambleShapes() {
        // These wide-move scrambles differ in length and in their wide turn: 40 moves with Rw, 60
        // with Rw2, 80 with 3Rw and 100 with 3Uw'. They are expected to be guessed as 4x4 through
        // 7x7.
        val wide4 = List(40) { if (it % 5 == 0) "Rw" else "U" }.joinToString(" ")
        val wide5 = List(60) { if (it % 5 == 0) "Rw2" else "U" }.joinToString(" ")
        val wide6 = List(80) { if (it % 9 == 0) "3Rw" else "F" }.joinToString(" ")
        val wide7 = List(100) { if (it % 9 == 0) "3Uw'" else "F" }.joinToString(" ")
        // A short scramble of only R, U and F turns is guessed as 2x2, while an eight-move
        // scramble over all faces and a blank string give null.
        assertEquals(
            listOf(Event.SQ1, Event.CLOCK, Event.MINX, Event.FTO, Event.PYRAM, Event.SKEWB,
                Event.E444, Event.E555, Event.E666, Event.E777, Event.E222, null, null),
            listOf("(1,0)/ (3,0)/", "UR1+ DR2- ALL3+", "R++ D-- U'", "U BR' F BL", "U L r' b", "U L R' B",
                wide4, wide5, wide6, wide7, "R U F2 R' U' F R2 U", "R U D L B F R U", "  ").map(EventGuess::fromScramble),
        )
        // A 2x2 guess is not counted as unambiguous, while a 3x3 guess is.
        assertFalse(EventGuess.isUnambiguous(Event.E222))
        assertTrue(EventGuess.isUnambiguous(Event.E333))
    }
}
