package coffee.liz.rookery.puzzle

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Puzzle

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
    fun applying(alg: String): PuzzleState = apply(alg)

    companion object {
        /** [scramble] applied to a solved [event] puzzle; null for puzzles with no model or a scramble it can't read. */
        fun from(event: Event, scramble: String): PuzzleState? =
            runCatching { Puzzles.of(event.puzzle)?.solved()?.apply(scramble) }.getOrNull()

        /** Only puzzles that [Puzzles.of] builds have a state. */
        fun solved(puzzle: Puzzle): PuzzleState = Puzzles.of(puzzle)!!.solved()
    }
}
