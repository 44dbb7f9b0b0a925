package coffee.liz.rookery.puzzle

/**
 * One cut axis of a twisty puzzle: a [normal] direction, sorted descending [cuts]
 * (distances along [normal]), and an [order]. The number of slabs is cuts.size + 1.
 * [slabOf] reports which slab a point lies in (0 = outermost).
 */
class Axis(
    val name: String,
    val normal: V3,
    cuts: List<Double>,
    val order: Int,
) {
    /**
     * Descending order makes slab 0 the outermost along the normal.
     */
    val cuts: List<Double> = cuts.sortedDescending()

    fun slabOf(p: V3): Int {                      // 0 = outermost slab
        val d = p.dot(normal)
        // With cuts [0.5, -0.5]: d=0.8 gives 0, d=0 gives 1, d=-0.9 gives 2. A point exactly on a
        // cut counts as inward of it.
        return cuts.count { it > d }               // number of cuts the point is outward of
    }

    val slabs: Int get() = cuts.size + 1
}
