/*
 * Checks answer grading, the FSRS replay of a review history, and the weighted DrillPicker.
 */
package coffee.liz.rookery.srs

import coffee.liz.rookery.srs.Grade.AGAIN
import coffee.liz.rookery.srs.Grade.EASY
import coffee.liz.rookery.srs.Grade.GOOD
import coffee.liz.rookery.srs.Grade.HARD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class SrsTest {
    /**
     * One day in ms. replay takes times in days and turns them into timestamps with it.
     */
    private val day = 86_400_000L
    private fun replay(vararg g: Pair<Long, Grade>) = Fsrs.replay(g.map { Review("x", it.first * day, it.second) })!!

    /**
     * A wrong answer is always AGAIN. Right answers are EASY up to half of goodMs, GOOD up to
     * goodMs and HARD beyond. With the default, which acts as 2500, 1250 is EASY and 1251 GOOD.
     * With goodMs 2000, 1001 is GOOD.
     */
    @Test fun gradeAnswerCrossesRightnessWithSpeed() {
        assertEquals(
            listOf(AGAIN, EASY, EASY, GOOD, GOOD, HARD, GOOD),
            listOf(false to 0L, true to 0L, true to 1250L, true to 1251L, true to 2500L, true to 2501L)
                .map { gradeAnswer(it.first, it.second) } + gradeAnswer(true, 1001, goodMs = 2000),
        )
    }

    @Test fun fsrsReplaysReviewsInTimeOrder() {
        assertNull(Fsrs.replay(emptyList()))
        val good = replay(0L to GOOD)
        // A single GOOD review from nothing gives these exact rounded values.
        assertEquals(listOf(3.7145, 5.1618), listOf(good.stability, good.difficulty))
        // Retrievability is 0.9 after exactly one stability's worth of days, which is what
        // stability means in FSRS.
        assertEquals(0.9, good.retrievability((good.stability * day).toLong()), 1e-6)
        // A time before the last review clamps to full recall.
        assertEquals(1.0, good.retrievability(-day), 0.0)
        assertTrue(replay(0L to EASY).stability > good.stability && replay(0L to AGAIN).difficulty > good.difficulty)
        val grown = replay(0L to GOOD, 5L to GOOD)
        // Reviews are put in time order first, so the input order does not matter.
        assertEquals(grown, replay(5L to GOOD, 0L to GOOD))
        assertTrue(grown.stability > good.stability && replay(0L to GOOD, 5L to HARD).stability < grown.stability)
        // A second review on the same day leaves stability unchanged.
        assertEquals(good.stability, replay(0L to GOOD, 0L to GOOD).stability, 1e-9)
        val lapsed = replay(0L to GOOD, 5L to AGAIN)
        assertTrue(lapsed.stability < good.stability && lapsed.difficulty > good.difficulty)
        // A lapse counts both as a rep and as a lapse.
        assertEquals(2 to 1, lapsed.reps to lapsed.lapses)
    }

    @Test fun drillPickerWeightsAndAvoidsRecentItems() {
        // A fixed seed makes the 4000 draws repeatable.
        val picker = DrillPicker(Random(7))
        val fresh = Fsrs.first(Review("x", 0, EASY))
        // The forgotten item was last seen 2000 days earlier, so its recall odds are low, while
        // the new item has no memory at all.
        val memory = mapOf("fresh" to fresh, "missed" to fresh, "forgotten" to fresh.copy(lastReview = -2000 * day))
        val misses = mapOf("missed" to 2)
        val items = listOf("fresh", "forgotten", "new", "missed")
        fun pick(avoid: List<String>) = picker.pick(items, { memory[it] }, { misses[it] ?: 0 }, avoid, 0)!!
        val counts = List(4000) { pick(emptyList()) }.groupingBy { it }.eachCount()
        // Two recorded misses weigh most, then low recall, then having no memory, and a fresh easy
        // item is picked least.
        assertEquals(listOf("missed", "forgotten", "new", "fresh"), counts.entries.sortedByDescending { it.value }.map { it.key })
        assertTrue(List(200) { pick(listOf("missed", "new")) }.none { it == "missed" || it == "new" })
        // When every item is in the avoid list, a pick is still made from the items.
        assertTrue(pick(items) in items)
        // An empty item list gives null.
        assertNull(picker.pick(emptyList<String>(), { null }, { 0 }, emptyList(), 0))
    }
}
