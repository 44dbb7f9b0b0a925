package coffee.liz.rookery.bld

import coffee.liz.rookery.puzzle.NxnCube

/** Blindfold setup: the solving orientation as a rotation from the default cube, the letter
 *  scheme, and the corner and edge buffer positions. */
data class BldSetup(
    val rotation: String = "x2 y'",
    val scheme: LetterScheme = LetterScheme(),
    val cornerBuffer: Int = 0,
    val edgeBuffer: Int = 1,
) {
    /**
     * Sticker colours of a solved cube in the solving orientation.
     */
    val solvedColors: IntArray by lazy { NxnCube(3).apply(rotation).stickers.copyOf() }

    fun buffer(type: PieceType): Int =
        if (type == PieceType.CORNER) cornerBuffer else edgeBuffer

    /** Stickers of the scrambled cube turned by the first whole-cube rotation that puts the
     *  solved orientation's centre colours back at stickers 4 and 22. */
    fun stateOf(scramble: String): IntArray {
        val scrambled = NxnCube(3).apply(scramble)
        val wantU = solvedColors[4]
        val wantF = solvedColors[22]
        // The first match in `WHOLE_CUBE_ROTATIONS` order wins.
        for (r in WHOLE_CUBE_ROTATIONS) {
            // Each trial turns a fresh copy of `scrambled`, so rotations never pile up.
            val c = scrambled.copy().apply(r)
            if (c.stickers[4] == wantU && c.stickers[22] == wantF) return c.stickers.copyOf()
        }
        // Reached only when none of the 24 rotations matches both stickers.
        error("no rotation puts colour $wantU on top and $wantF in front")
    }
}
