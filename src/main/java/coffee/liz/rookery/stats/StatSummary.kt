/*
 * Summarizes a list of results: how many there are, how many are not Long.MAX_VALUE, their integer
 * mean, and per StatKind a current and best value, skipping kinds needing more results than exist.
 */
package coffee.liz.rookery.stats

data class StatSummary(val count: Int, val solved: Int, val mean: Long?, val lines: List<StatLine>) {
    fun line(k: StatKind) = lines.firstOrNull { it.kind == k }

    companion object {
        fun of(results: List<Long>): StatSummary {
            val solved = results.filter { it != Long.MAX_VALUE }
            val lines = StatKind.entries.mapNotNull { k ->
                if (results.size < k.n) return@mapNotNull null
                // Window of the last k.n results: with 12 results and n = 5 it spans indices 7 to
                // 11.
                val last = results.subList(results.size - k.n, results.size)
                val cur = when {
                    k == StatKind.SINGLE -> last[0]
                    k.mean -> Averages.mean(last)
                    else -> Averages.average(last)
                }
                val best = if (k == StatKind.SINGLE) results.min() else Averages.best(results, k.n, k.mean)
                StatLine(k, cur, best)
            }
            return StatSummary(results.size, solved.size, if (solved.isEmpty()) null else solved.sum() / solved.size, lines)
        }
    }
}
