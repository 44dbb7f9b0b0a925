package coffee.liz.rookery.importer

/**
 * Best-effort event guessing when the source data doesn't give it to us
 * directly.
 */
object EventGuess {

    /**
     * Map csTimer's per-scramble `type` string to an event.
     * Returns null for unknown / unrecognized types.
     */
    fun fromCsTimerType(t: String?): coffee.liz.rookery.model.Event? = when (t) {
        "222o", "222so", "222eg", "2223"                    -> coffee.liz.rookery.model.Event.E222
        "333", "333o", "333oh", "333ft"                     ->
            if (t == "333oh") coffee.liz.rookery.model.Event.E333OH else coffee.liz.rookery.model.Event.E333
        "333fm"                                             -> coffee.liz.rookery.model.Event.E333FM
        "444", "444o", "444m", "444wca"                     -> coffee.liz.rookery.model.Event.E444
        "555", "555wca", "555bld"                           ->
            if (t == "555bld") coffee.liz.rookery.model.Event.E555BF else coffee.liz.rookery.model.Event.E555
        "666", "666si", "666wca"                             -> coffee.liz.rookery.model.Event.E666
        "777", "777si", "777wca"                             -> coffee.liz.rookery.model.Event.E777
        "333bld", "333ni"                                    -> coffee.liz.rookery.model.Event.E333BF
        "444bld"                                             -> coffee.liz.rookery.model.Event.E444BF
        "r3ni"                                               -> coffee.liz.rookery.model.Event.E333MBF
        "clk", "clko", "clkwca"                              -> coffee.liz.rookery.model.Event.CLOCK
        "mgmp", "mgmc", "mgmo"                               -> coffee.liz.rookery.model.Event.MINX
        "pyrso", "pyrm", "pyro"                              -> coffee.liz.rookery.model.Event.PYRAM
        "skbso", "skbo"                                      -> coffee.liz.rookery.model.Event.SKEWB
        "sq1t", "sqrs", "sq1h"                               -> coffee.liz.rookery.model.Event.SQ1
        "fto", "ftoso"                                       -> coffee.liz.rookery.model.Event.FTO
        else                                                 -> null
    }

    /**
     * Try to pin down the event by looking at the scramble shape.
     * Returns null when the scramble doesn't match any known shape.
     */
    fun fromScramble(scr: String): coffee.liz.rookery.model.Event? {
        // Trimming first keeps the whitespace split below from producing an empty leading token.
        val s = scr.trim()
        if (s.isEmpty()) return null

        // Square-1 — slash-separated "(x,y)" turns
        if (s.contains('/') && s.contains('(')) {
            return coffee.liz.rookery.model.Event.SQ1
        }

        // Clock (pin/dial notation)
        if (Regex("\\b(UR|DR|DL|UL|ALL)\\d[+-]").containsMatchIn(s) || s.contains("y2 ")) {
            return coffee.liz.rookery.model.Event.CLOCK
        }

        // Megaminx — tokens like "R++", "D--"
        if (s.contains("++") || s.contains("--")) {
            return coffee.liz.rookery.model.Event.MINX
        }

        val tokens = s.split(Regex("\\s+"))

        // FTO — "BR" / "BL" moves
        if (tokens.any { it.matches(Regex("(BR|BL)'?")) }) {
            return coffee.liz.rookery.model.Event.FTO
        }

        // Pyraminx / Skewb: single-letter corner moves; lowercase tips mean Pyraminx.
        if (tokens.all { it.matches(Regex("[ULRBulrb]'?")) }) {
            // Every token matched the pattern, so each has at least one character and it[0] cannot
            // throw. One lowercase tip anywhere makes it Pyraminx.
            return if (tokens.any { it[0].isLowerCase() }) coffee.liz.rookery.model.Event.PYRAM
                   else coffee.liz.rookery.model.Event.SKEWB
        }

        // 777 vs 666 vs 555 vs 444 — use wide-turn depth and move count.
        val wide3 = tokens.any { it.matches(Regex("3[URFDLB]w.*")) }
        // This catches any 'w' token, but the 3-layer check above runs first.
        val wide = tokens.any { it.contains('w') }
        return when {
            // A 3-layer wide move means 6x6 or 7x7. For example, 90 tokens gives E777 and 80 gives
            // E666.
            wide3            -> if (tokens.size >= 90) coffee.liz.rookery.model.Event.E777 else coffee.liz.rookery.model.Event.E666
            // With only 2-layer wides, 55 or more tokens gives E555 and fewer gives E444.
            wide             -> if (tokens.size >= 55) coffee.liz.rookery.model.Event.E555 else coffee.liz.rookery.model.Event.E444
            // A 2x2 guess needs 8 to 12 tokens, each U, R or F with an optional 2 or prime. A 3x3
            // scramble with D, L or B moves gets null, since no branch returns E333.
            tokens.size in 8..12 && tokens.all { it.matches(Regex("[URF][2']?")) } -> coffee.liz.rookery.model.Event.E222
            else             -> null
        }
    }

    /** Whether this puzzle has a single dominant scramble variant (not ambiguous). */
    fun isUnambiguous(e: coffee.liz.rookery.model.Event): Boolean = e.puzzle !in setOf(
        coffee.liz.rookery.model.Puzzle.CUBE2,
        coffee.liz.rookery.model.Puzzle.PYRAMINX,
        coffee.liz.rookery.model.Puzzle.SKEWB,
    )
}
