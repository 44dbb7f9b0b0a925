package coffee.liz.rookery.model

/**
 * A single completed attempt. Times are stored in milliseconds.
 *
 * [moves] and [memoMs] are optional extras; they stay null when not recorded.
 */
data class Solve(
    val id: String,
    val sessionId: String,
    val event: Event,
    val ms: Long,
    val penalty: Penalty,
    val scramble: String,
    val comment: String,
    val at: Long,
    val moves: String? = null, // captured moves of the solve
    val memoMs: Long? = null,  // memo time in ms, if recorded
) {
    /** Effective solve time used for sorting and stats (DNF sorts last). */
    val result: Long
        get() = when (penalty) {
            // Plain time with no penalty.
            Penalty.NONE -> ms
            // A +2 adds 2000 ms, so 9500 becomes 11500.
            Penalty.PLUS2 -> ms + 2_000
            // MAX_VALUE puts a DNF after every real time; adding anything to it would overflow.
            Penalty.DNF -> Long.MAX_VALUE
        }
}
