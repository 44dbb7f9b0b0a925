package coffee.liz.rookery.bld

/**
 * The letter assigned to each Speffz position, for corners and for edges.
 * The default is the standard Speffz lettering.
 */
data class LetterScheme(
    val corners: String = SPEFFZ,
    val edges: String = SPEFFZ,
) {
    init {
        // letter and position index these strings by Speffz position 0..23.
        require(corners.length == 24 && edges.length == 24)
    }

    /**
     * A pos outside 0..23 throws instead of returning a letter.
     */
    fun letter(type: PieceType, pos: Int): Char = if (type == PieceType.CORNER) corners[pos] else edges[pos]

    /** The position carrying [letter], case-insensitively. */
    fun position(type: PieceType, letter: Char): Int? = (if (type == PieceType.CORNER) corners else edges)
        .indexOf(letter.uppercaseChar()).takeIf { it >= 0 }

    companion object {
        const val SPEFFZ = "ABCDEFGHIJKLMNOPQRSTUVWX"
    }
}
