/*
 * Runs TnoodleScrambler over every event, checking that each scramble is non-blank and that its
 * preview renders. It then checks the shape of an FTO scramble.
 */
package coffee.liz.rookery.scramble

import coffee.liz.rookery.model.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TnoodleScramblerTest {
    @Test fun everyEventScramblesAndPreviews() {
        val s = TnoodleScrambler()
        for (e in Event.entries) {
            val scr = s.next(e)
            assertTrue("$e: $scr", scr.isNotBlank())
            val svg = s.previewSvg(e, scr)
            // FTO is the only event without an SVG preview.
            if (e == Event.FTO) assertNull(svg) else assertTrue("$e", svg!!.startsWith("<svg"))
        }
        val fto = s.next(Event.FTO).split(" ")
        // An FTO scramble is 30 turns drawn from eight faces, and the same face never comes twice
        // in a row, with or without a prime.
        assertEquals(30, fto.size)
        assertTrue(fto.all { it.removeSuffix("'") in setOf("U", "F", "R", "L", "B", "D", "BR", "BL") })
        assertTrue(fto.zipWithNext().none { (a, b) -> a.removeSuffix("'") == b.removeSuffix("'") })
        // An unparseable scramble gives a null preview rather than an exception.
        assertNull(s.previewSvg(Event.E333, "R Q"))
    }
}
