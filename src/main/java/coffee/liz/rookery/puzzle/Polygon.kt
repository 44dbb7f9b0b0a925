package coffee.liz.rookery.puzzle

/**
 * Planar polygon. [split] cuts by a plane and keeps both halves.
 */
class Polygon(val points: List<V3>) {
    /**
     * Vertex average, not the area centroid.
     */
    val centroid = points.fold(V3.ZERO) { a, b -> a + b } * (1.0 / points.size)
    /**
     * Uses the first three vertices, so their order sets the sign.
     */
    val normal: V3 get() = (points[1] - points[0]).cross(points[2] - points[0]).unit()
    val area: Double
        get() {
            var acc = V3.ZERO
            for (i in points.indices) acc += points[i].cross(points[(i + 1) % points.size])
            return acc.length / 2
        }

    /** [+part, −part]; either null when that side is empty or degenerate. */
    fun split(n: V3, c: Double, eps: Double = 1e-9): Pair<Polygon?, Polygon?> {
        val above = mutableListOf<V3>()
        val below = mutableListOf<V3>()
        for (i in points.indices) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            val da = a.dot(n) - c
            val db = b.dot(n) - c
            // Points within eps of the plane go to both halves.
            if (da >= -eps) above += a
            if (da <= eps) below += a
            if ((da > eps && db < -eps) || (da < -eps && db > eps)) {
                // With da = 1 and db = -3 the cut lies a quarter of the way to b.
                val p = a + (b - a) * (da / (da - db))
                above += p
                below += p
            }
        }
        // Halves with under three points or sliver area are dropped.
        fun mk(ps: List<V3>) = if (ps.size >= 3 && Polygon(ps).area > 1e-7) Polygon(ps) else null
        return mk(above) to mk(below)
    }

    fun map(f: (V3) -> V3) = Polygon(points.map(f))

    /** Uniform inset toward the centroid: vertices → centroid + k·(v − centroid). */
    fun inset(k: Double) = map { centroid + (it - centroid) * k }
}
