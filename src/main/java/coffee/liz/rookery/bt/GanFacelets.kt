package coffee.liz.rookery.bt

/**
 * The solved-cube constant plus the stickering geometry used to turn a
 * [CubeState] into a `URFDLB` facelet string.
 */
internal object GanFacelets {
    /**
     * Nine facelets per face in U, R, F, D, L, B order.
     */
    const val SOLVED = "UUUUUUUUURRRRRRRRRFFFFFFFFFDDDDDDDDDLLLLLLLLLBBBBBBBBB"

    /** CubeState -> Kociemba facelet string (U,R,F,D,L,B letters). */
    fun toKociemba(s: CubeState): String {
        // Every facelet starts with its own face's letter, so the centre facelets, which are never
        // reassigned, keep it.
        val f = CharArray(54) { FACES[it / 9] }
        // Orientation picks which slot receives sticker p of the corner cubie that sits there.
        // With co = 1, sticker 0 lands in slot 1.
        for (i in 0 until 8) for (p in 0..2) f[CORNER_FACELET_MAP[i][(s.co[i] + p) % 3]] = FACES[CORNER_FACELET_MAP[s.cp[i]][p] / 9]
        // Edges do the same with two stickers, using orientation modulo 2.
        for (i in 0 until 12) for (p in 0..1) f[EDGE_FACELET_MAP[i][(s.eo[i] + p) % 2]] = FACES[EDGE_FACELET_MAP[s.ep[i]][p] / 9]
        return f.concatToString()
    }

    /** Packs hardware 7×CP / 7×CO / 11×EP / 11×EO into a valid CubeState. */
    fun complete(cp7: List<Int>, co7: List<Int>, ep11: List<Int>, eo11: List<Int>): CubeState = CubeState(
        cp = cp7 + (28 - cp7.sum()),
        co = co7 + ((3 - co7.sum() % 3) % 3),
        ep = ep11 + (66 - ep11.sum()),
        eo = eo11 + ((2 - eo11.sum() % 2) % 2),
    )

    private const val FACES = "URFDLB"

    // Home facelet index (from the U/R/F/D/L/B facelet string) of each cubie's sticker.
    private val CORNER_FACELET_MAP = arrayOf(
        intArrayOf(8, 9, 20), // URF
        intArrayOf(6, 18, 38), // UFL
        intArrayOf(0, 36, 47), // ULB
        intArrayOf(2, 45, 11), // UBR
        intArrayOf(29, 26, 15), // DFR
        intArrayOf(27, 44, 24), // DLF
        intArrayOf(33, 53, 42), // DBL
        intArrayOf(35, 17, 51), // DRB
    )
    private val EDGE_FACELET_MAP = arrayOf(
        intArrayOf(5, 10), // UR
        intArrayOf(7, 19), // UF
        intArrayOf(3, 37), // UL
        intArrayOf(1, 46), // UB
        intArrayOf(32, 16), // DR
        intArrayOf(28, 25), // DF
        intArrayOf(30, 43), // DL
        intArrayOf(34, 52), // DB
        intArrayOf(23, 12), // FR
        intArrayOf(21, 41), // FL
        intArrayOf(50, 39), // BL
        intArrayOf(48, 14), // BR
    )
}
