/*
 * Checks the text forms of times and solves and the parsing of penalty names.
 */
package coffee.liz.rookery.model

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    private fun solve(ms: Long, p: Penalty) = Solve("i", "s", Event.E333, ms, p, "", "", 0)

    @Test fun timesRoundingMinutesAndPenalties() {
        // formatTime truncates to hundredths unless its second argument is true, in which case it
        // rounds. So 12_345 gives 12.34 or 12.35, and rounding 59_996 carries into 1:00.00.
        // Long.MAX_VALUE shows as DNF and null as a dash.
        assertEquals(listOf("-", "DNF", "0.00", "12.34", "12.35", "1:01.00", "1:00.00", "10:00.99"), listOf(
            formatTime(null), formatTime(Long.MAX_VALUE), formatTime(9), formatTime(12_345), formatTime(12_345, true),
            formatTime(61_009), formatTime(59_996, true), formatTime(600_999),
        ))
        // A +2 solve shows its time with the two seconds added plus a trailing plus sign. A DNF
        // keeps its raw time in parentheses.
        assertEquals(listOf("10.00", "12.00+", "DNF(10.00)"),
            listOf(Penalty.NONE, Penalty.PLUS2, Penalty.DNF).map { formatSolve(solve(10_000, it)) })
        assertEquals(listOf(10_000L, 12_000L, Long.MAX_VALUE),
            listOf("ok", "+2", "dnf").map { solve(10_000, Penalty.of(it)).result })
        // Unrecognised penalty names fall back to NONE.
        assertEquals(Penalty.NONE, Penalty.of("?"))
    }
}
