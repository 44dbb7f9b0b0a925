package coffee.liz.rookery.puzzle

/** Colors per slot; solved when each slot still holds its home [TwistyPuzzle.stickerFace]. */
class PuzzleState(val puzzle: TwistyPuzzle, val colors: IntArray) {
    /**
     * Leaves this state unchanged; p[i] is where slot i's color goes.
     */
    fun apply(t: Turn): PuzzleState {
        val p = puzzle.permutation(t)
        val next = IntArray(colors.size)
        for (i in colors.indices) next[p[i]] = colors[i]
        return PuzzleState(puzzle, next)
    }
    fun apply(alg: String): PuzzleState = puzzle.parse(alg).fold(this) { s, t -> s.apply(t) }
    val isSolved get() = colors.contentEquals(puzzle.stickerFace)
}
