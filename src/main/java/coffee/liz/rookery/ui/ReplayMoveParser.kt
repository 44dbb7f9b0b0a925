package coffee.liz.rookery.ui

import coffee.liz.rookery.puzzle.Turn
import coffee.liz.rookery.puzzle.TwistyPuzzle

import kotlin.text.split

/**
 * Reads a solve's saved moves for replay.
 *
 * Timed moves are space-separated tokens that look like `R@128 U'@340`: a move and its timestamp.
 * Tokens without `@` are ignored, and tokens that don't parse as a move on this puzzle are skipped
 * rather than aborting.
 *
 * @property moves The replay string exactly as stored.
 * @property puzzle The puzzle whose notation the tokens are parsed in.
 */
internal class ReplayMoveParser(
    private val moves: String,
    private val puzzle: TwistyPuzzle,
) {
    /**
     * The moves with their timestamps: each parsed [Turn] paired with its timestamp, in play order.
     *
     * @return An empty list when no timed token parses.
     */
    fun timed(): List<Pair<Turn, Long>> {
        return moves.split(' ')
            .filter { '@' in it }
            .mapNotNull { token ->
                val (move, offset) = token.split('@', limit = 2)
                val turn = runCatching { puzzle.parse(move).single() }.getOrNull()
                val at = offset.toLongOrNull()

                if (turn != null && at != null) turn to at else null
            }
    }
}
