package coffee.liz.rookery.timer

import coffee.liz.rookery.model.Penalty

/**
 * Hold-to-arm timer gesture with optional inspection.
 *
 * IDLE → press and release → inspection counts up; more than 17 s of inspection is a DNF.
 * During inspection, press and hold for [holdMs] to arm, then release to start the solve.
 * Without inspection, press and hold from IDLE to arm directly.
 * Stop is one press. While STOPPED after a press, a new arm is blocked until the finger is lifted.
 */
class TimerMachine(var inspection: Boolean = true, var holdMs: Long = 300) {

    sealed interface State {
        data object Idle : State
        /** Pressed, counting toward the arm threshold. [inspectingSince] carries the inspection start when the press came from inspection. */
        data class Holding(val since: Long, val inspectingSince: Long?) : State
        /** Armed, waiting for release to start running. */
        data class Ready(val inspectingSince: Long?) : State
        data class Inspecting(val since: Long) : State
        data class Running(val since: Long, val penalty: Penalty) : State
        data class Stopped(val ms: Long, val penalty: Penalty, val awaitingRelease: Boolean) : State
    }

    var state: State = State.Idle
        private set

    var onFinish: (ms: Long, penalty: Penalty) -> Unit = { _, _ -> }

    fun press(now: Long) {
        state = when (val s = state) {
            is State.Idle -> State.Holding(now, null)
            is State.Inspecting -> State.Holding(now, s.since)
            is State.Running -> {
                val ms = now - s.since
                // onFinish runs before the state is assigned, so a callback still sees Running
                // here; in finish it sees Stopped.
                onFinish(ms, s.penalty)
                State.Stopped(ms, s.penalty, awaitingRelease = true)
            }
            is State.Stopped -> if (s.awaitingRelease) s else State.Holding(now, null)
            else -> s // press during Holding/Ready: already counting
        }
    }

    fun release(now: Long) {
        state = when (val s = state) {
            is State.Holding -> when {
                // Releasing before the arm threshold returns to inspection with its original
                // start, so the inspection clock keeps running.
                s.inspectingSince != null -> State.Inspecting(s.inspectingSince)
                inspection -> State.Inspecting(now)
                else -> State.Idle
            }
            is State.Ready -> State.Running(now, inspectionPenalty(s.inspectingSince, now))
            is State.Stopped -> s.copy(awaitingRelease = false)
            else -> s
        }
    }

    fun tick(now: Long) {
        when (val s = state) {
            is State.Holding -> if (now - s.since >= holdMs && (s.inspectingSince != null || !inspection)) {
                state = State.Ready(s.inspectingSince)
            }
            is State.Inspecting -> if (now - s.since > INSPECTION_DNF_MS) {
                onFinish(0, Penalty.DNF)
                // awaitingRelease is false, so the next press starts a new hold at once.
                state = State.Stopped(0, Penalty.DNF, awaitingRelease = false)
            }
            else -> Unit
        }
    }

    // Direct transitions, independent of the press/release gesture.

    fun cancel() {
        state = State.Idle
    }

    fun beginInspection(now: Long) {
        if (state is State.Idle || state is State.Stopped) state = State.Inspecting(now)
    }

    fun beginRunning(now: Long) {
        val s = state
        if (s is State.Inspecting) {
            state = State.Running(now, inspectionPenalty(s.since, now))
        } else if (s is State.Idle || s is State.Stopped) {
            // A solve started without inspection carries no penalty.
            state = State.Running(now, Penalty.NONE)
        }
    }

    fun finish(now: Long) {
        val s = state as? State.Running ?: return
        val ms = now - s.since
        state = State.Stopped(ms, s.penalty, awaitingRelease = false)
        onFinish(ms, s.penalty)
    }

    private fun inspectionPenalty(since: Long?, now: Long): Penalty {
        if (since == null) return Penalty.NONE
        val elapsed = now - since
        return when {
            // Both bounds are strict: 16_000 ms gives PLUS2, 17_000 ms still gives PLUS2, and
            // 17_001 ms gives DNF.
            elapsed > INSPECTION_DNF_MS -> Penalty.DNF
            elapsed > INSPECTION_MS -> Penalty.PLUS2
            else -> Penalty.NONE
        }
    }

    companion object {
        const val INSPECTION_MS = 15_000L
        const val INSPECTION_DNF_MS = 17_000L
    }
}
