package coffee.liz.rookery.srs

import kotlin.math.pow

/** The full memory model of one item, rebuilt by [Fsrs.replay] from its Review log. */
data class Memory(
    /** Memory stability — the interval (days) that would put predicted recall at 90%. Grows on success. */
    val stability: Double,
    /** Intrinsic difficulty, 1 (easy) .. 10 (hard); FSRS mean-reverts it toward the initial difficulty of a GOOD grade. */
    val difficulty: Double,
    /** When it was last reviewed (epoch ms) — R counts from here. */
    val lastReview: Long,
    val reps: Int,
    val lapses: Int,
) {
    /**
     * Retrievability R — predicted recall probability in [0, 1] at [now]; 1 = fresh, falling to 0.
     * R = (1 + t / (9·stability)) ^ -1, t = days since last review.
     */
    fun retrievability(now: Long): Double {
        // The clamp keeps R at 1 when now is before lastReview.
        val t = maxOf(0.0, (now - lastReview) / DAY_MS)
        // At t = stability R is 0.9; at t = 9·stability it is 0.5.
        return (1 + t / (9 * stability)).pow(-1.0)
    }

    companion object {
        /**
         * A Double gives fractional days, so 12 hours is 0.5.
         */
        const val DAY_MS = 86_400_000.0
    }
}
