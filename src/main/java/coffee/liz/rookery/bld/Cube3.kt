package coffee.liz.rookery.bld

import coffee.liz.rookery.puzzle.NxnCube

/**
 * Position and piece geometry for the 3x3 cube, built once from facelet math.
 *
 * Pieces are addressed in Speffz position order; [positions] derives each
 * position's facelet slot from the face geometry of [NxnCube] rather than
 * hardcoding it.
 */
object Cube3 {
    // Facelet face indices: U 0, R 1, F 2, D 3, L 4, B 5 (see NxnCube).
    private const val U = 0
    private const val R = 1
    private const val F = 2
    private const val D = 3
    private const val L = 4
    private const val B = 5

    private val geo = NxnCube(3)

    /**
     * Four consecutive positions per face, so position p lies on face speffzFaces[p / 4].
     */
    private val speffzFaces = intArrayOf(U, L, F, R, B, D)
    /**
     * Cells are (row, col) pairs taken in turn around the face; corner position 5 is on L at (0,
     * 2), slot 4 * 9 + 2 = 38.
     */
    private val cornerCells = listOf(0 to 0, 0 to 2, 2 to 2, 2 to 0)
    private val edgeCells = listOf(0 to 1, 1 to 2, 2 to 1, 1 to 0)

    /**
     * Nine facelets per face in row-major order: R at (1, 2) is slot 9 + 3 + 2 = 14.
     */
    private fun slot(face: Int, cell: Pair<Int, Int>): Int = face * 9 + cell.first * 3 + cell.second

    /** pos -> facelet slot, in Speffz order U, L, F, R, B, D. */
    val positions: Map<PieceType, IntArray> = mapOf(
        PieceType.CORNER to IntArray(24) { slot(speffzFaces[it / 4], cornerCells[it % 4]) },
        PieceType.EDGE to IntArray(24) { slot(speffzFaces[it / 4], edgeCells[it % 4]) },
    )

    /** Facelet slot for Speffz position [pos] (0..23). */
    fun slotOf(type: PieceType, pos: Int) = positions.getValue(type)[pos]

    /** Inverse of [slotOf]: the Speffz position for a facelet slot. */
    fun positionOf(type: PieceType, slot: Int): Int? = positions.getValue(type).indexOf(slot).takeIf { it >= 0 }

    /**
     * The Speffz positions of all stickers on the piece holding [pos],
     * starting with [pos] itself.
     *
     * Edges have 2; corners have 3, ordered by the handedness of their
     * facelet normals.
     */
    fun pieceFrom(type: PieceType, pos: Int): IntArray = pieceCache.getValue(type)[pos]

    /**
     * Reads positions and geo while the object initialises, so it must stay declared after them.
     */
    private val pieceCache: Map<PieceType, Array<IntArray>> = PieceType.entries.associateWith { type ->
        val slots = positions.getValue(type)
        Array(24) { i ->
            val cubie = geo.cubieOf(slots[i])
            // Includes i itself, so a corner yields three mates and an edge two.
            val mates = (0 until 24).filter { geo.cubieOf(slots[it]) == cubie }
            when (type) {
                PieceType.EDGE -> intArrayOf(i, mates.first { it != i })
                PieceType.CORNER -> {
                    // The cross product of the first two stickers' normals,
                    // dotted with the outward direction, gives the order in
                    // which the remaining two stickers follow.
                    val others = mates.filter { it != i }
                    val a = geo.normalOf(slots[i])
                    val b = geo.normalOf(slots[others[0]])
                    val cross = Triple(
                        a.second * b.third - a.third * b.second,
                        a.third * b.first - a.first * b.third,
                        a.first * b.second - a.second * b.first,
                    )
                    // The cubie coordinates serve as the outward direction. When dot < 0 the found
                    // order is kept, otherwise the last two stickers are swapped, so the order
                    // follows the geometry rather than the scan order.
                    val outward = cubie
                    val dot = cross.first * outward.first +
                        cross.second * outward.second + cross.third * outward.third
                    if (dot < 0) intArrayOf(i, others[0], others[1]) else intArrayOf(i, others[1], others[0])
                }
            }
        }
    }

    /**
     * The cube corner direction nearest the cubie at [slot]: each nonzero
     * coordinate keeps its sign, each zero one is taken from [prefer].
     */
    fun viewCorner(slot: Int, prefer: Triple<Int, Int, Int> = Triple(1, 1, 1)): Triple<Int, Int, Int> {
        // A cubie at (0, 1, -1) with the default prefer gives (1, 1, -1).
        val c = geo.cubieOf(slot)
        return Triple(
            if (c.first > 0) 1 else if (c.first < 0) -1 else prefer.first,
            if (c.second > 0) 1 else if (c.second < 0) -1 else prefer.second,
            if (c.third > 0) 1 else if (c.third < 0) -1 else prefer.third,
        )
    }

    /**
     * Picks the corner direction from which the most of [slots] face the
     * viewer; ties favour a positive second, then third, then first coordinate.
     */
    fun bestView(slots: List<Int>): Triple<Int, Int, Int> {
        fun score(c: Triple<Int, Int, Int>): Int {
            // Counts the slots whose normal points toward c.
            val f = slots.count { geo.normalOf(it).let { n -> n.first * c.first + n.second * c.second + n.third * c.third > 0 } }
            // The facing count times 8 outweighs the tie bits. Those sum to at most 7 and differ
            // for each of the eight corners, so maxBy has a single winner.
            return f * 8 + (if (c.second > 0) 4 else 0) + (if (c.third > 0) 2 else 0) + (if (c.first > 0) 1 else 0)
        }
        // All eight (±1, ±1, ±1) corner directions.
        return listOf(1, -1).flatMap { a -> listOf(1, -1).flatMap { b -> listOf(1, -1).map { d -> Triple(a, b, d) } } }.maxBy(::score)
    }

    /**
     * Canonical id for a piece: the lowest position among its stickers. The
     * same for every sticker of the piece, unlike [pieceFrom], which starts
     * at [pos].
     */
    fun pieceId(type: PieceType, pos: Int): Int = pieceFrom(type, pos).min()

    /**
     * Canonical piece name for a piece: its face letters read in
     * U, D, F, B, R, L order.
     */
    fun pieceName(type: PieceType, pos: Int): String {
        val faceOrder = "UDFBRL"
        val facelets = "URFDLB"
        // Stickers on F, U and R read as "UFR".
        return pieceFrom(type, pos).map { facelets[slotOf(type, it) / 9] }.sortedBy { faceOrder.indexOf(it) }.joinToString("")
    }

    /**
     * Name for a specific sticker on a piece: its own face letter first, then
     * the remaining face letters in U, D, F, B, R, L order.
     */
    fun stickerName(type: PieceType, pos: Int): String {
        val facelets = "URFDLB"
        val own = facelets[slotOf(type, pos) / 9]
        // On that piece, the F sticker is named "FUR".
        val rest = pieceName(type, pos).filterNot { it == own }
        return own + rest
    }
}
