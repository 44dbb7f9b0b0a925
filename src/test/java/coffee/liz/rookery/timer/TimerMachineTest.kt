/*
 * Drives TimerMachine with explicit millisecond times to check inspection penalties, holds too
 * short to start, and the stop and reset sequence. Finished results land in done.
 */
package coffee.liz.rookery.timer

import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.timer.TimerMachine.State
import org.junit.Assert.assertEquals
import org.junit.Test

class TimerMachineTest {
    private val done = mutableListOf<Pair<Long, Penalty>>()
    private fun machine(inspection: Boolean) = TimerMachine(inspection).apply { onFinish = { ms, p -> done += ms to p } }

    @Test fun inspectionPenaltyBoundsOnRelease() {
        // Inspection starts at time 0. Releasing up to 15 s in gives no penalty, up to 17 s gives
        // a +2, and later gives a DNF. The running state keeps the release time.
        for ((at, pen) in listOf(15_000L to Penalty.NONE, 15_001L to Penalty.PLUS2, 17_000L to Penalty.PLUS2, 17_001L to Penalty.DNF)) {
            val t = machine(true)
            t.press(0); t.release(0)
            t.press(at - 300); t.tick(at); t.release(at)
            assertEquals("$at", State.Running(at, pen), t.state)
        }
    }

    @Test fun earlyReleaseKeepsInspectionAndAStopWaitsForRelease() {
        val t = machine(true)
        t.press(0); t.release(10)
        // A 299 ms hold is too short, so the release leaves inspection running from its start at
        // 10.
        t.press(1_000); t.tick(1_299); t.release(1_299)
        assertEquals(State.Inspecting(10), t.state)
        // 17_011 is 17_001 ms after that start, past the DNF limit, so a DNF is finished with time
        // 0.
        t.tick(17_011)
        assertEquals(listOf(0L to Penalty.DNF), done)
        val n = machine(false)
        // Without inspection, the 300 ms hold starts the solve at 20_300, and the press at 22_000
        // stops it at 1_700.
        n.press(20_000); n.tick(20_300); n.release(20_300); n.press(22_000)
        assertEquals(1_700L to Penalty.NONE, done.last())
        // Pressing again while stopped keeps the result, flagged true.
        n.press(22_010)
        assertEquals(State.Stopped(1_700, Penalty.NONE, true), n.state)
        // After the release, a 100 ms press and release clears back to Idle.
        n.release(22_050); n.press(22_100); n.tick(22_200); n.release(22_200)
        assertEquals(State.Idle, n.state)
    }
}
