package coffee.liz.rookery.puzzle

/** One move of any puzzle: rotate a set of layers about an axis. */
data class Turn(val axis: Int, val layers: Set<Int>, val amount: Int)
