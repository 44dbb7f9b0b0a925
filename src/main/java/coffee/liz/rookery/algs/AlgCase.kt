package coffee.liz.rookery.algs

import coffee.liz.rookery.puzzle.Notation
import coffee.liz.rookery.puzzle.NxnCube

/**
 * One trainable case with one or more valid solutions.
 */
data class AlgCase(
    val set: String,            // "oll" | "pll"
    val name: String,           // "H", "1", "Ua", …
    val group: String,          // shape bucket for the grouped index
    val probability: Int,       // relative case frequency weight
    val algs: List<String>,     // solutions
) {
    /** Stable id, e.g. "oll:1" / "pll:Ua". */
    val id: String get() = "$set:$name"

    /** The default solution, the one [state] and [setup] use when given none. */
    val alg: String get() = algs.first()

    /**
     * The puzzle state at the start of an algorithm: the inverse of its solution,
     * relabelled so the colours are relative to the centres (face f's centre
     * = colour index f).
     */
    fun state(alg: String = algs.first()): NxnCube {
        // Whole-cube rotations such as y or x in the solution move the centres, so the stickers
        // must be relabelled afterwards.
        val start = NxnCube(3).apply(Notation.invert(clean(alg)))
        // Remap each sticker value (a centre id) to the face index whose centre it is.
        // Centre of face f sits at stickers[f*9 + 4].
        val rename = IntArray(6)
        // Build the full map before rewriting any sticker, because the centres are rewritten too.
        // Assumes the six centres hold distinct values 0..5.
        for (f in 0 until 6) rename[start.stickers[f * 9 + 4]] = f
        for (i in start.stickers.indices) start.stickers[i] = rename[start.stickers[i]]
        return start
    }

    /** The cube setup the learner applies: the inverse of the trained solution. */
    fun setup(alg: String = algs.first()): String = Notation.invert(clean(alg))

    /**
     * Example: clean("(R U R')  F'") gives "R U R' F'".
     */
    companion object {
        /**
         * Normalise an algorithm string to spaced notation: strip the grouping
         * parens and collapse whitespace so tokens are space-separated for the inverter.
         */
        fun clean(alg: String): String =
            alg.replace("(", " ").replace(")", " ").trim().replace(Regex("\\s+"), " ")
    }
}
