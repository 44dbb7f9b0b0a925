package coffee.liz.rookery.bt

import kotlin.math.roundToLong

/**
 * Linear regression to map the cube's timestamps onto the host clock.
 */
object GanTimestampFit {

    /** Returns (xScale, xOffset) pair for input arrays x and y. */
    private fun linregress(x: List<Long?>, y: List<Long?>): Pair<Double, Double> {
        var sumX = 0.0
        var sumY = 0.0
        var sumXY = 0.0
        var sumXX = 0.0
        var n = 0
        for (i in x.indices) {
            // Pairs where either side is null are skipped, so x and y must be index-aligned.
            val xi = x[i]?.toDouble() ?: continue
            val yi = y[i]?.toDouble() ?: continue
            n++
            sumX += xi
            sumY += yi
            sumXY += xi * yi
            sumXX += xi * xi
        }
        val varX = n * sumXX - sumX * sumX
        val covXY = n * sumXY - sumX * sumY
        // varX is n² times the variance of x. Below 1e-3 (fewer than two pairs, or all x equal)
        // the slope is undefined, so a scale of 1.0 is used instead of dividing by near zero.
        val xScale = if (varX < 1e-3) 1.0 else covXY / varX
        val xOffset = if (n < 1) 0.0 else sumY / n - xScale * sumX / n
        return xScale to xOffset
    }

    /**
     * Perform linear regression on the set of (cube_time, host_time) points and return
     * time-adjusted moves, with cube timestamps relative to the first fitted one.
     */
    fun linearFit(moves: List<TimedMove>): List<TimedMove> {
        if (moves.isEmpty()) return emptyList()

        // Nullable to deal with missing cube timestamps
        val cubeTs = moves.map { it.cubeTimestampMs }.toMutableList<Long?>()

        if (cubeTs.size >= 2) {
            // Missing cube timestamps are filled in 50 ms away from a known neighbour.
            // Pass 1: reverse
            for (i in cubeTs.size - 1 downTo 1) {
                // This pass fills every null that has a known value later on, e.g. [null, null,
                // 1000, null] becomes [900, 950, 1000, null]. The forward pass then fills only
                // trailing nulls, giving 1050. If every value is null, nothing changes.
                if (cubeTs[i] != null && cubeTs[i - 1] == null) cubeTs[i - 1] = cubeTs[i]!! - 50
            }
            // Pass 2: forward
            for (i in 0 until cubeTs.size - 1) {
                if (cubeTs[i] != null && cubeTs[i + 1] == null) cubeTs[i + 1] = cubeTs[i]!! + 50
            }
        }

        val hostTs = moves.map { it.hostTimestampMs }
        // Perform linear regression with cubeTs being the independent variable
        val (xScale, xOffset) = linregress(cubeTs, hostTs)

        val firstCubeTs = cubeTs[0]
        // This is null only when every cube timestamp is missing; then every returned offset is
        // null.
        val start = firstCubeTs?.let { (it * xScale + xOffset).roundToLong() }

        // Now adjust the timestamps by the regression we calculated before
        return moves.mapIndexed { i, move ->
            val cts = cubeTs[i]
            val newOffset: Long? = if (cts != null && start != null) {
                (cts * xScale + xOffset).roundToLong() - start
            } else {
                null
            }
            move.copy(cubeTimestampMs = newOffset)
        }
    }

    /** Get the cube clock skew relative to the host clock, in percent. */
    fun skewPercent(moves: List<TimedMove>): Double {
        if (moves.isEmpty()) return 0.0
        val hostTs = moves.map { it.hostTimestampMs }
        val cubeTs = moves.map { it.cubeTimestampMs }
        // Host time is the independent variable here, so the scale is cube ms per host ms.
        val (cubeScale, _) = linregress(hostTs, cubeTs)
        // This rounds to three decimals. For example, a scale of 1.00012 gives 12 / 1e3 = 0.012 %.
        return ((cubeScale - 1.0) * 100000.0).roundToLong() / 1e3
    }
}
