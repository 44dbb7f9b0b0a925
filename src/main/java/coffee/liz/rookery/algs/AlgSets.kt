package coffee.liz.rookery.algs

import coffee.liz.rookery.puzzle.NxnCube

/** All built-in algorithm sets and utilities for the alg trainer. */
object AlgSets {

    val names: List<String> get() = ALG_DATA.keys.toList()

    /**
     * An unknown set yields an empty list rather than null.
     */
    fun cases(set: String): List<AlgCase> = ALG_DATA[set] ?: emptyList()

    fun find(id: String): AlgCase? {
        // Ids are looked up in the set named before the first colon; an id without a colon is used
        // whole as the set name.
        val set = id.substringBefore(':')
        return cases(set).firstOrNull { it.id == id }
    }

    /**
     * 5×5 sticker-color grid of the top face with the adjacent side stickers
     * around it; the four corners of the grid stay -1.
     */
    fun plan(c: NxnCube): Array<IntArray> {
        val s = c.stickers

        val p = Array(5) { IntArray(5) { -1 } }
        // Top face (U, index 0)
        for (r in 0..2) for (k in 0..2) p[r + 1][k + 1] = s[r * 3 + k]

        // Front face (F, index 18)
        for (k in 0..2) p[4][k + 1] = s[18 + k]

        // Back face (B, index 45), reversed as seen from the front.
        for (k in 0..2) p[0][k + 1] = s[45 + 2 - k]

        // Right face (R, index 9), reversed.
        for (j in 0..2) p[j + 1][4] = s[9 + 2 - j]

        // Left face (L, index 36)
        for (j in 0..2) p[j + 1][0] = s[36 + j]

        return p
    }
}
