package coffee.liz.rookery.srs

import kotlin.random.Random

/**
 * The practice-drill picker: weighted sampling biased toward the items you're most likely to lose — fading
 * memory (memory-model R), summons you've fumbled before, and anything recently missed — so the queue
 * drills what's about to slip while still threading in a little new ground.
 *
 * Pure: the caller gathers each item's [Memory] and recent-miss count, so no DB or text classification is
 * needed here. [random] is injectable for deterministic tests.
 */
class DrillPicker(private val random: Random = Random.Default) {

    /** Higher = draw sooner. Forgetting dominates; harder items next; brand-new gets a fixed 1.5; recent misses boost. */
    fun weight(m: Memory?, now: Long, recentMisses: Int): Double {
        if (m == null) return 1.5                       // never seen — some appeal
        val forget = 1 - m.retrievability(now)          // 0 fresh, 1 forgotten
        // Maps difficulty 1..10 onto 0..1; difficulty 5.5 gives 0.5.
        val hard = (m.difficulty - 1) / 9
        // The 0.05 keeps a fresh, easiest, never-missed item above zero, so it can still be drawn.
        return 2 * forget + 0.05 + 0.8 * hard + 1.2 * recentMisses
    }

    /** One next item, weight-sampled; a non-empty [avoid] (e.g. the just-drilled item) keeps it from repeating, unless nothing else is left. */
    fun <T> pick(
        items: List<T>,
        memory: (T) -> Memory?,
        recentMisses: (T) -> Int,
        avoid: Collection<T>,
        now: Long,
    ): T? {
        // If every item is avoided, fall back to all of them; null comes only from an empty list.
        val pool = items.filterNot { it in avoid }.ifEmpty { items }
        if (pool.isEmpty()) return null
        val weights = pool.map { weight(memory(it), now, recentMisses(it)) }
        // Roulette draw: with weights [1, 3] and x = 2.5, the first step leaves 1.5 and the second
        // picks pool[1].
        var x = random.nextDouble() * weights.sum()
        weights.forEachIndexed { i, w ->
            x -= w
            if (x <= 0) return pool[i]
        }
        // Reached only when rounding leaves x just above zero after the last weight.
        return pool.last()
    }
}
