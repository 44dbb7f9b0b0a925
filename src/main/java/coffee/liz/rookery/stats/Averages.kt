package coffee.liz.rookery.stats

/** The averages brains. */
public object Averages {
    /** Results trimmed from each side: none under five, otherwise 5% rounded up, at least one. */
    public fun trim(n: Int): Int =
        if (n < 5) 0 else maxOf(1, (n + 19) / 20)

    /** Trimmed mean, rounded to nearest; an empty list counts as unsolved. */
    public fun average(window: List<Long>): Long {
        // Long.MAX_VALUE stands for an unsolved result throughout.
        if (window.isEmpty()) return Long.MAX_VALUE
        val sorted = window.sorted()
        return trimmedMean(sorted, trim(window.size))
    }

    /** Plain mean, truncated; one unsolved makes the mean unsolved. */
    public fun mean(window: List<Long>): Long {
        if (window.isEmpty()) return Long.MAX_VALUE
        return if (window.any { it == Long.MAX_VALUE }) Long.MAX_VALUE else window.sum() / window.size
    }

    /**
     * Lowest average of [n] consecutive results in [results]. `null` when there are fewer
     * than [n] results.
     */
    public fun best(results: List<Long>, n: Int, mean: Boolean = false): Long? {
        if (results.size < n) return null
        val window = ArrayList<Long>(n + 1)
        var best = Long.MAX_VALUE
        for ((i, r) in results.withIndex()) {
            // The window stays sorted: each result is inserted at its lower bound.
            window.add(window.lowerBound(r), r)
            // The result leaving the window is found by value, because the window is sorted.
            if (i >= n) window.removeAt(window.lowerBound(results[i - n]))
            if (i >= n - 1) {
                val v = if (mean) {
                    // The window is sorted, so an unsolved result would sit last.
                    if (window.last() == Long.MAX_VALUE) Long.MAX_VALUE else window.sum() / n
                } else {
                    trimmedMean(window, trim(n))
                }
                if (v < best) best = v
            }
        }
        return best
    }

    /** First index whose element is >= [v]. */
    private fun List<Long>.lowerBound(v: Long): Int {
        var lo = 0; var hi = size
        while (lo < hi) { val m = (lo + hi) ushr 1; if (this[m] < v) lo = m + 1 else hi = m }
        return lo
    }

    private fun trimmedMean(sorted: List<Long>, t: Int): Long {
        val kept = sorted.subList(t, sorted.size - t)
        // An unsolved result that survives trimming makes the average unsolved. For example, two
        // unsolved results in an ao5 still give unsolved.
        if (kept.any { it == Long.MAX_VALUE }) return Long.MAX_VALUE
        val sum = kept.sum()
        // Rounds half up. For example, a sum of 10 over 4 kept results gives 3.
        return (sum + kept.size / 2) / kept.size
    }
}
