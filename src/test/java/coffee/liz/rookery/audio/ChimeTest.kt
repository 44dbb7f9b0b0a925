/*
 * Renders each chime and checks its length in tenth-of-a-second steps, its peak level, stretches
 * of silence, and that the PB and average-PB chimes differ.
 */
package coffee.liz.rookery.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class ChimeTest {
    /**
     * The largest absolute sample in the range [from, to). An empty range throws.
     */
    private fun peak(s: ShortArray, from: Int = 0, to: Int = s.size) = (from until to).maxOf { abs(s[it].toInt()) }

    @Test fun chimesFillTheirGridStepsAtAudibleUnclippedLevels() {
        // One step is a tenth of a second of samples.
        val step = Chime.SAMPLE_RATE / 10
        val (eight, twelve, pb, avg) = listOf(Chime.EIGHT, Chime.TWELVE, Chime.PB, Chime.AVERAGE_PB).map { Chime.render(it) }
        // Lengths of 3, 5, 13 and 20 steps; at 10 steps per second, twenty steps is two seconds.
        assertEquals(listOf(3, 5, 13, 20).map { it * step }, listOf(eight, twelve, pb, avg).map { it.size })
        for (s in listOf(eight, twelve, pb, avg)) assertTrue(peak(s) in 3_000..30_000)
        assertEquals(0, peak(eight, step + 1_764))
        assertEquals(0, peak(twelve, step + 1_764, 2 * step))
        assertTrue(peak(twelve, 2 * step, 3 * step) > 3_000)
        assertEquals(0, eight[0].toInt())
        assertNotEquals(pb.toList(), avg.take(pb.size))
        // A note whose first argument is null renders as pure silence.
        assertEquals(0, peak(Chime.render(listOf(Chime.Note(null, 0, 2)))))
    }
}
