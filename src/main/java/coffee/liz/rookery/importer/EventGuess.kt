package coffee.liz.rookery.importer

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Puzzle

/**
 * Best-effort event guessing when the source data doesn't give it to us
 * directly.
 */
object EventGuess {

    /**
     * Map csTimer's per-scramble `type` string to an event.
     * Returns null for unknown / unrecognized types.
     */
    fun fromCsTimerType(t: String?): Event? = when (t) {
        "222o", "222so", "222eg", "2223"                    -> Event.E222
        "333", "333o", "333oh", "333ft"                     ->
            if (t == "333oh") Event.E333OH else Event.E333
        "333fm"                                             -> Event.E333FM
        "444", "444o", "444m", "444wca"                     -> Event.E444
        "555", "555wca", "555bld"                           ->
            if (t == "555bld") Event.E555BF else Event.E555
        "666", "666si", "666wca"                             -> Event.E666
        "777", "777si", "777wca"                             -> Event.E777
        "333bld", "333ni"                                    -> Event.E333BF
        "444bld"                                             -> Event.E444BF
        "r3ni"                                               -> Event.E333MBF
        "clk", "clko", "clkwca"                              -> Event.CLOCK
        "mgmp", "mgmc", "mgmo"                               -> Event.MINX
        "pyrso", "pyrm", "pyro"                              -> Event.PYRAM
        "skbso", "skbo"                                      -> Event.SKEWB
        "sq1t", "sqrs", "sq1h"                               -> Event.SQ1
        "fto", "ftoso"                                       -> Event.FTO
        else                                                 -> null
    }

    /**
     * Try to pin down the event by looking at the scramble shape.
     * Returns null when the scramble doesn't match any known shape.
     */
    fun fromScramble(scr: String): Event? {
        // Trimming first keeps the whitespace split below from producing an empty leading token.
        val s = scr.trim()
        if (s.isEmpty()) return null

        // Square-1 — slash-separated "(x,y)" turns
        if (s.contains('/') && s.contains('(')) {
            return Event.SQ1
        }

        // Clock (pin/dial notation)
        if (Regex("\\b(UR|DR|DL|UL|ALL)\\d[+-]").containsMatchIn(s) || s.contains("y2 ")) {
            return Event.CLOCK
        }

        // Megaminx — tokens like "R++", "D--"
        if (s.contains("++") || s.contains("--")) {
            return Event.MINX
        }

        val tokens = s.split(Regex("\\s+"))

        // FTO — "BR" / "BL" moves
        if (tokens.any { it.matches(Regex("(BR|BL)'?")) }) {
            return Event.FTO
        }

        // Pyraminx / Skewb: single-letter corner moves; lowercase tips mean Pyraminx.
        if (tokens.all { it.matches(Regex("[ULRBulrb]'?")) }) {
            // Every token matched the pattern, so each has at least one character and it[0] cannot
            // throw. One lowercase tip anywhere makes it Pyraminx.
            return if (tokens.any { it[0].isLowerCase() }) Event.PYRAM
                   else Event.SKEWB
        }

        // 777 vs 666 vs 555 vs 444 — use wide-turn depth and move count.
        val wide3 = tokens.any { it.matches(Regex("3[URFDLB]w.*")) }
        // This catches any 'w' token, but the 3-layer check above runs first.
        val wide = tokens.any { it.contains('w') }
        return when {
            // A 3-layer wide move means 6x6 or 7x7. For example, 90 tokens gives E777 and 80 gives
            // E666.
            wide3            -> if (tokens.size >= 90) Event.E777 else Event.E666
            // With only 2-layer wides, 55 or more tokens gives E555 and fewer gives E444.
            wide             -> if (tokens.size >= 55) Event.E555 else Event.E444
            // A 2x2 guess needs 8 to 12 tokens, each U, R or F with an optional 2 or prime. A 3x3
            // scramble with D, L or B moves gets null, since no branch returns E333.
            tokens.size in 8..12 && tokens.all { it.matches(Regex("[URF][2']?")) } -> Event.E222
            else             -> null
        }
    }

    /** Whether this puzzle has a single dominant scramble variant (not ambiguous). */
    fun isUnambiguous(e: Event): Boolean = e.puzzle !in setOf(
        Puzzle.CUBE2,
        Puzzle.PYRAMINX,
        Puzzle.SKEWB,
    )
}
