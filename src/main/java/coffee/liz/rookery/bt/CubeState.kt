package coffee.liz.rookery.bt

/**
 * A cube state: [cp]/[co] are the corner permutation and orientations; [ep]/[eo] the
 * edge permutation and orientations.
 */
data class CubeState(val cp: List<Int>, val co: List<Int>, val ep: List<Int>, val eo: List<Int>)
