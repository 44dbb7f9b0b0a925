package coffee.liz.rookery.puzzle

/**
 * The 3×3 bridge: turns smart-cube face colors into the facelet string, and a move list
 * with wide turns and rotations into plain face turns.
 */
object Cube3x3 {
    private const val FACES = "URFDLB"

    /** The solved-cube facelet string (faces in URFDLB order, each 9 stickers row-major). */
    const val SOLVED = "UUUUUUUUURRRRRRRRRFFFFFFFFFDDDDDDDDDLLLLLLLLLBBBBBBBBB"

    /** 54-char facelet string from the simulator's colors (color id = face index, slot = face*9 + pos). */
    fun facelets(c: NxnCube): String {
        val sb = StringBuilder(54)
        // Each color must be 0..5, since it indexes FACES directly.
        for (color in c.stickers) sb.append(FACES[color])
        return sb.toString()
    }

    /**
     * Convert a move list (face turns, wide turns and rotations `x`/`y`/`z`) into face turns
     * expressed in the solved-orientation frame. Each whole-cube rotation is tracked and every
     * subsequent move rewritten into the current orientation's faces.
     * Throws [IllegalArgumentException] on any other move.
     */
    fun faceTurns(scramble: String): List<String> {
        val orient = NxnCube(3)
        val out = ArrayList<String>()
        // Group 4 is set only for x/y/z rotations; groups 1–3 hold the face, the wide marker and
        // the suffix.
        val re = Regex("^([URFDLB])(w?)([2']?)$|^([xyz])([2']?)$")
        // Extra whitespace produces empty tokens, which are dropped; a blank scramble yields an
        // empty list.
        for (t in scramble.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val m = re.matchEntire(t)
                ?: throw IllegalArgumentException("can't follow move '$t' on a smart cube")
            val g = m.groupValues
            if (g[4].isNotEmpty()) orient.apply(t)              // x/y/z: update the frame, emit nothing
            else {
                val face = FACES.indexOf(g[1])
                val suffix = g[3]
                // Sticker 4 of a face is its center, so the face turn is renamed to whichever face
                // currently sits in that position.
                if (g[2].isEmpty()) out.add("${FACES[orient.stickers[face * 9 + 4]]}$suffix")
                else {
                    // A wide turn is the opposite face's turn plus a whole-cube rotation — emit the turn, then rotate the frame.
                    val opp = (face + 3) % 6
                    out.add("${FACES[orient.stickers[opp * 9 + 4]]}$suffix")
                    val (rot, neg) = when (FACES[face]) {
                        'U' -> "y" to false; 'D' -> "y" to true
                        'R' -> "x" to false; 'L' -> "x" to true
                        'F' -> "z" to false; else -> "z" to true
                    }
                    // For D, L and B the rotation runs against the turn direction, so quarter
                    // turns are inverted; a half turn stays 2.
                    val rs = if (!neg) suffix else when (suffix) { "" -> "'"; "'" -> ""; else -> "2" }
                    orient.apply("$rot$rs")
                }
            }
        }
        return out
    }
}
