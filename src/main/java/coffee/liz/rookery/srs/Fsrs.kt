package coffee.liz.rookery.srs

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow

/**
 * A compact FSRS scheduler — the memory model behind R. Pure.
 *
 * The decay curve predicts each item's retrievability (= [Memory.retrievability]); a rating reshapes the memory's
 * stability and difficulty. Time is supplied by the caller, so it's deterministic and replayable from [Review]s.
 */
object Fsrs {

    // FSRS default weights.
    private val w = doubleArrayOf(
        0.4872, 1.4003, 3.7145, 13.8206, 5.1618, 1.2298, 0.8975, 0.0310,
        1.6474, 0.1367, 1.0461, 2.1072, 0.0793, 0.3246, 1.5870, 0.2272, 2.8755,
    )

    /**
     * GOOD starts at w[4]; each grade step moves it by w[5]. AGAIN gives 7.62 and EASY gives 3.93.
     */
    private fun initDifficulty(g: Grade) = (w[4] - (g.value - 3) * w[5]).coerceIn(1.0, 10.0)

    /** The starting memory from a first [review]. */
    fun first(review: Review): Memory =
        Memory(
            stability = w[review.grade.value - 1],
            difficulty = initDifficulty(review.grade),
            lastReview = review.at,
            reps = 1,
            lapses = if (review.grade == Grade.AGAIN) 1 else 0,
        )

    /** The memory after another [review], applied to the current [m]. */
    fun next(m: Memory, review: Review): Memory {
        // R at the moment of this review, so a longer gap means a lower R and a larger effect.
        val r = m.retrievability(review.at)
        // difficulty: the grade nudge, then mean-revert toward the initial difficulty of a GOOD grade.
        val deltaD = -w[6] * (review.grade.value - 3)
        // w[7] pulls 3.1% toward GOOD's starting difficulty each review. With d = 9 and a GOOD
        // grade this gives about 8.88.
        val d = (m.difficulty + deltaD).let { w[7] * initDifficulty(Grade.GOOD) + (1 - w[7]) * it }.coerceIn(1.0, 10.0)

        val s: Double =
            if (review.grade == Grade.AGAIN) {
                // lapse: stability never grows.
                minOf(
                    m.stability,
                    w[11] * d.pow(-w[12]) * ((m.stability + 1).pow(w[13]) - 1) * exp(w[14] * (1 - r)),
                )
            } else {
                val hard = if (review.grade == Grade.HARD) w[15] else 1.0
                val easy = if (review.grade == Grade.EASY) w[16] else 1.0
                // Higher difficulty and higher stability grow less. The last factor is zero when r
                // = 1, so a review at lastReview leaves stability unchanged.
                m.stability * (1 + exp(w[8]) * (11 - d) * m.stability.pow(-w[9]) * (exp(w[10] * (1 - r)) - 1) * hard * easy)
            }

        // The floor keeps stability positive, so retrievability never divides by zero.
        return Memory(
            stability = max(0.01, s),
            difficulty = d,
            lastReview = review.at,
            reps = m.reps + 1,
            lapses = m.lapses + if (review.grade == Grade.AGAIN) 1 else 0,
        )
    }

    /** Rebuild an item's memory by replaying its [reviews] in time order (null when never reviewed). */
    fun replay(reviews: List<Review>): Memory? {
        var m: Memory? = null
        // Sorting removes any dependence on input order; sortedBy is stable, so equal timestamps
        // keep list order.
        for (rev in reviews.sortedBy { it.at }) m = if (m == null) first(rev) else next(m, rev)
        return m
    }
}
