package coffee.liz.rookery.ui

import coffee.liz.rookery.puzzle.PuzzleState

/**
 * The replay viewer state. Non-null in [AppModel.replay] means the viewport is stepping
 * through a solve from its start toward the end; null is the normal live view.
 */
data class Replay(
    /** The solve being stepped through. */
    val solveId: String,
    /** Settled state showing the first [index] steps. */
    val state: PuzzleState,
    /** The turn animating into [state]; null when there is nothing to animate from. */
    val anim: TurnAnim?,
    /** Steps applied so far; 0 = the solve's beginning. */
    val index: Int,
    /** The solve's full step count. */
    val total: Int,
    /** Ms at which this step was entered — the anim's anchor. */
    val elapsedMs: Long,
    /** Off = fully explicit stepping; on = the next step self-fires when this one lands. */
    val playing: Boolean,
    /** The solve's original outcome for the last step; null otherwise. */
    val endedSolved: Boolean? = null,
)
