package coffee.liz.rookery.puzzle

/**
 * One turn: a cut [axis] index, the set of [layers] that turn, and a [quarter] count.
 */
data class Move(val axis: Int, val layers: Set<Int>, val quarter: Int)
