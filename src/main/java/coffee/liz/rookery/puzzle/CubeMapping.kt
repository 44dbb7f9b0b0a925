package coffee.liz.rookery.puzzle

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The bridge between the renderer's puzzle and [NxnCube]: a bijection between the puzzle's stickers
 * and the nxn simulator's face/row/col slots, so a sticker color list and the simulator stay in
 * lockstep.
 */
class CubeMapping(val puzzle: TwistyPuzzle, val n: Int) {

    /** For each renderer sticker slot, the simulator slot it corresponds to. */
    val slotOf = IntArray(puzzle.stickers.size) { slotFor(puzzle.stickers[it].centroid) }

    /**
     * This is the inverse of slotOf and is only complete if slotOf covers all 6·n² slots once
     * each.
     */
    private val stickerOf = IntArray(n * 6 * n).also {
        for ((s, slot) in slotOf.withIndex()) it[slot] = s
    }

    /** The renderer sticker whose simulator slot is [slot]. */
    fun stickerOfSlot(slot: Int): Int = stickerOf[slot]

    /** A [PuzzleState] whose color of each sticker is read out of the simulator. */
    fun state(slotColors: IntArray): PuzzleState =
        PuzzleState(puzzle, IntArray(puzzle.stickers.size) { slotColors[slotOf[it]] })

    // Maps a centroid coordinate in -1..+1 to the simulator's row/col index 0..n-1.
    private fun idx(v: Double): Int {
        // For n=3, centroids -2/3, 0 and 2/3 give 0, 1 and 2; rounding absorbs float error and the
        // clamp keeps the result in range.
        val a = (n * v + (n - 1)) / 2.0
        return a.roundToInt().coerceIn(0, n - 1)
    }

    private fun slotFor(c: V3): Int {
        val face: Int
        val r: Int
        val k: Int
        when {
            // Faces are matched with a 1e-6 tolerance, and any centroid not on the first five
            // falls through to B.
            abs(c.y - 1.0) < 1e-6 -> { face = 0; r = idx(c.z);  k = idx(c.x) }    // U
            abs(c.x - 1.0) < 1e-6 -> { face = 1; r = idx(-c.y); k = idx(-c.z) }    // R
            abs(c.z - 1.0) < 1e-6 -> { face = 2; r = idx(-c.y); k = idx(c.x) }     // F
            abs(c.y + 1.0) < 1e-6 -> { face = 3; r = idx(-c.z); k = idx(c.x) }     // D
            abs(c.x + 1.0) < 1e-6 -> { face = 4; r = idx(-c.y); k = idx(c.z) }     // L
            else                  -> { face = 5; r = idx(-c.y); k = idx(-c.x) }    // B
        }
        // For n=3, R face row 1 col 2 gives 9 + 3 + 2 = 14.
        return face * n * n + r * n + k
    }
}
