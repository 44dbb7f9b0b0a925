package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.randomId
import coffee.liz.rookery.srs.DrillPicker
import coffee.liz.rookery.srs.Fsrs
import coffee.liz.rookery.srs.Grade
import coffee.liz.rookery.srs.Review
import coffee.liz.rookery.srs.gradeAnswer
import coffee.liz.rookery.store.Repo

class BldModel(private val repo: Repo) {
    var setup by mutableStateOf(repo.bldSetup())
        private set

    // Review history per item, rebuilt from the repo only when the store version changes.
    private val history = HashMap<String, MutableList<Review>>()
    private var loadedVersion = -1L

    // Seed reviews built from the gym history, one per day starting 30 days ago.
    private val picker = DrillPicker()
    /**
     * Keys get a "p2w:" prefix. Each char becomes one review: 'm' is Again, 's' is Hard, anything
     * else is Good. For example, "ms" gives Again at start and Hard at start plus one day.
     */
    private val seeds: Map<String, List<Review>> = run {
        val dayMs = 24 * 60 * 60 * 1000L
        val start = epochMillis() - 30 * dayMs
        repo.gymHistory()
            .mapKeys { "p2w:${it.key}" }
            .mapValues { (item, rec) ->
                rec.mapIndexed { i, c ->
                    Review(
                        item, start + i * dayMs,
                        when (c) { 'm' -> Grade.AGAIN; 's' -> Grade.HARD; else -> Grade.GOOD },
                    )
                }
            }
    }

    private fun refresh() {
        val v = repo.store.version.value
        if (v == loadedVersion) return
        loadedVersion = v
        history.clear()
        for (r in repo.reviews()) {
            // Seeds are copied before repo reviews are appended, so the shared seed lists stay
            // unchanged across refreshes.
            history.getOrPut(r.item) { (seeds[r.item] ?: emptyList()).toMutableList() }.add(r)
        }
        // The setup is reloaded along with the history, so store changes made elsewhere show up
        // here.
        setup = repo.bldSetup()
    }

    private fun reviewsOf(item: String): List<Review> {
        refresh()
        // Items with no stored reviews still fall back to their seeds.
        return history[item] ?: seeds[item] ?: emptyList()
    }

    fun memory(item: String) = Fsrs.replay(reviewsOf(item))

    /** How many of the item's three most recent reviews were graded Again. */
    fun recentMisses(item: String) =
        reviewsOf(item).sortedBy { it.at }.takeLast(3).count { it.grade == Grade.AGAIN }

    /**
     * Picks the next item to drill from [items], passing the last few entries of
     * [recent] (at most 4, and at most half the item count) to the picker.
     */
    fun pick(items: List<String>, recent: List<String>): String? =
        picker.pick(
            items,
            ::memory,
            ::recentMisses,
            recent.takeLast(minOf(4, items.size / 2)),
            epochMillis(),
        )

    /** Grades a drill answer from correctness + speed, records it, and returns the grade. */
    fun record(item: String, correct: Boolean, ms: Long, goodMs: Long = 2500): Grade {
        val grade = gradeAnswer(correct, ms, goodMs)
        // History isn't touched here. It is rebuilt when the store version next changes.
        repo.addReview(randomId(), Review(item, epochMillis(), grade, ms))
        return grade
    }

    fun updateSetup(s: BldSetup) {
        repo.setBldSetup(s)
        setup = s
    }

    /** Position ids of [type] pieces, excluding the buffer's piece. */
    fun memoPositions(type: PieceType): List<Int> {
        val buffer = Cube3.pieceId(type, setup.buffer(type))
        // Every position whose piece id matches the buffer's is dropped, not just the buffer
        // position itself.
        return (0 until 24).filter { Cube3.pieceId(type, it) != buffer }
    }

    // Session tally — kept in memory only, not persisted.
    var sessionRight by mutableStateOf(0)
    var sessionTotal by mutableStateOf(0)

    fun tally(correct: Boolean) {
        // Every answer counts toward the total. Only correct ones count as right.
        sessionTotal++
        if (correct) sessionRight++
    }
}
