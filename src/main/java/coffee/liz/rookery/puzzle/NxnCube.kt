/*
 * Models an N×N cube as one color per sticker slot and turns it by moving colors between slots.
 * Each slot gets an integer 3D position on the cube's surface, and index maps each position back
 * to its slot. A turn picks the slots lying in the chosen layers along an axis, rotates their
 * positions by quarter turns, and looks up where each one lands. That permutation is cached per
 * axis, layer set and quarter count, and apply feeds parsed notation moves into turn.
 */
package coffee.liz.rookery.puzzle

/**
 * Generic N×N cube core: sticker colors per slot, turned by cycling stickers.
 */
class NxnCube(val n: Int) {
    init {
        require(n in 1..12)
    }

    enum class Face { U, R, F, D, L, B }

    /** [Face.ordinal] * n² + row * n + col. */
    val stickers = IntArray(6 * n * n) { it / (n * n) }

    private class Point3(val x: Int, val y: Int, val z: Int)
    /**
     * Must come after stickers, whose size it reads; cache and the permutations rely on positions
     * and index already being built.
     */
    private val positions = Array(stickers.size) { slotPosition(it) }
    private val index = positions.withIndex().associate { (i, p) -> Triple(p.x, p.y, p.z) to i }

    val isSolved: Boolean
        get() = Face.entries.all { f -> (0 until n * n).all { stickers[f.ordinal * n * n + it] == f.ordinal } }

    fun copy(): NxnCube = NxnCube(n).also { stickers.copyInto(it.stickers) }

    fun apply(alg: String): NxnCube { Notation.parse(alg, n).forEach { turn(it) }; return this }

    fun turn(m: Move) {
        val perm = permutation(m.axis, m.layers, m.quarter)
        val old = stickers.copyOf()
        // Writes from a copy so no color is overwritten before it is moved: slot i's color goes to
        // perm[i].
        perm.indices.forEach { stickers[perm[it]] = old[it] }
    }

    private fun slotPosition(slot: Int): Point3 {
        val face = Face.entries[slot / (n * n)]
        val r = (slot % (n * n)) / n
        val c = slot % n
        // Doubled, centered coordinates keep positions integral for even n: for n=3, columns 0, 1,
        // 2 give -2, 0, 2.
        val a = c * 2 - (n - 1)
        val b = r * 2 - (n - 1)
        return when (face) {
            Face.U -> Point3(a, n, b)
            Face.D -> Point3(a, -n, -b)
            Face.F -> Point3(a, -b, n)
            Face.B -> Point3(-a, -b, -n)
            Face.R -> Point3(n, -b, -a)
            Face.L -> Point3(-n, -b, a)
        }
    }

    private val cache = HashMap<Triple<Int, Set<Int>, Int>, IntArray>()

    /** slot → destination slot for one layer move (cached). */
    private fun permutation(axis: Int, layers: Set<Int>, quarter: Int): IntArray =
        cache.getOrPut(Triple(axis, layers, quarter)) {
        IntArray(positions.size) { i ->
            var p = positions[i]
            val x = when (axis) { 0 -> p.x; 1 -> p.y; else -> p.z }
            // Clamping ±n to ±(n-1) puts a face sticker in its cubie's layer; layer 0 is the +axis
            // side, so for n=3, x=2 gives 0 and x=-2 gives 2.
            val layer = (n - 1 - x.coerceIn(-(n - 1), n - 1)) / 2
            if (layer in layers) repeat(quarter) { p = rotate(p, axis) }
            index.getValue(Triple(p.x, p.y, p.z))
        }
    }

    /** One 90° turn about +axis (+x right, +y up, +z front), integer exact. */
    private fun rotate(p: Point3, axis: Int): Point3 = when (axis) {
        0 -> Point3(p.x, p.z, -p.y)
        1 -> Point3(-p.z, p.y, p.x)
        else -> Point3(p.y, -p.x, p.z)
    }

    /** Discrete cubie address of a slot. */
    fun cubieOf(slot: Int): Triple<Int, Int, Int> {
        val p = positions[slot]
        return Triple(p.x.coerceIn(-(n - 1), n - 1), p.y.coerceIn(-(n - 1), n - 1), p.z.coerceIn(-(n - 1), n - 1))
    }

    /** Outward normal of a slot as signed axis: (0,1,0) etc. */
    fun normalOf(slot: Int): Triple<Int, Int, Int> {
        // Only the coordinate on the sticker's own face reaches ±n, so exactly one component is
        // nonzero.
        val p = positions[slot]
        return Triple(
            if (kotlin.math.abs(p.x) == n) p.x / n else 0,
            if (kotlin.math.abs(p.y) == n) p.y / n else 0,
            if (kotlin.math.abs(p.z) == n) p.z / n else 0)
    }

    fun face(f: Face): IntArray = stickers.copyOfRange(f.ordinal * n * n, (f.ordinal + 1) * n * n)
}
