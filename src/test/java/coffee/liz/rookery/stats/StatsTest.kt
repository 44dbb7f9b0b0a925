/*
 * Checks trimmed averages and means, their sliding best over a run of results, and which personal
 * bests a new result sets.
 */
package coffee.liz.rookery.stats

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Random

class StatsTest {
    private val dnf = Long.MAX_VALUE

    @Test fun averagesTrimRoundAndSlideOverDnfs() {
        // These are the counts trimmed from each end: none below 5 results, 1 for 5 to 12, 3 for
        // 50, 5 for 100 and 50 for 1000.
        assertEquals(listOf(0, 1, 1, 3, 5, 50), listOf(4, 5, 12, 50, 100, 1000).map(Averages::trim))
        assertEquals(dnf, Averages.average(listOf(1, 2, 3, dnf, dnf)))
        // The one DNF is trimmed as the worst and 10 as the best, so 11, 12 and 12 average to
        // 11.67, which rounds to 12.
        assertEquals(12L, Averages.average(listOf(10, 11, 12, 12, dnf)))
        // Twelve results trim one from each side, so one DNF passes while two give DNF.
        assertEquals(7L, Averages.average(List(11) { 7L } + dnf))
        assertEquals(dnf, Averages.average(List(10) { 7L } + dnf + dnf))
        val r = Random(1)
        val results = List(80) { if (r.nextInt(6) == 0) dnf else 5_000L + r.nextInt(5_000) }
        // A brute-force minimum over every window checks Averages.best for each kind of up to 50
        // results. The times are seeded random values with about one DNF in six.
        for (k in StatKind.entries.filter { it.n <= 50 }) {
            val brute = results.windowed(k.n).minOf { if (k.mean) Averages.mean(it) else Averages.average(it) }
            assertEquals(k.label, brute, Averages.best(results, k.n, k.mean))
        }
    }

    @Test fun personalBestsMustBeatAndIgnoreDnfs() {
        val before = StatSummary.of(listOf(10_000, 12_000, 11_000, 13_000))
        fun after(r: Long) = newPersonalBests(before, StatSummary.of(listOf(10_000, 12_000, 11_000, 13_000, r)))
        // Adding 10_000 to 10, 12, 11 and 13 seconds gives an ao5 that drops 10 and 13 and
        // averages 11_000. The third value, the old best, is null because there was no ao5 before.
        assertEquals(listOf(PersonalBest(StatKind.AO5, 11_000, null)), after(10_000))
        // A DNF is trimmed as the worst, so the ao5 is 12_000, but a DNF sets no single.
        assertEquals(listOf(PersonalBest(StatKind.AO5, 12_000, null)), after(dnf))
        // 9_000 beats the 10_000 single, and 10_000 is reported as the previous best.
        assertEquals(listOf(PersonalBest(StatKind.SINGLE, 9_000, 10_000), PersonalBest(StatKind.AO5, 11_000, null)), after(9_000))
    }
}
