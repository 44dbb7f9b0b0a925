package coffee.liz.rookery.puzzle

import java.util.Locale

/**
 * Cube move notation.
 *
 * Layers are counted from the named side: `U`/`D`/`F`/`B`/`R`/`L` are the
 * outer layer (or, with a prefix, the single layer at that depth — `2R` is
 * the second layer), `Uw`/`u` are the outer two (or as many as the prefix
 * says), and for odd sizes `M`/`E`/`S` are the middle slice. `x`/`y`/`z`
 * rotate the whole cube. A number after the letter repeats the turn; `'`
 * reverses it.
 */
object Notation {
    /**
     * Groups: layer prefix, face or axis letter, wide marker, repeat count, prime.
     */
    private val token = Regex("""^(\d*)([URFDLBurfdlbxyzMES])(w?)(\d*)('?)$""")

    fun parse(alg: String, n: Int): List<Move> =
        // Parentheses are pure grouping: fully expand, don't invert. Inversion
        // is a separate explicit operation below.
        alg.replace("(", " ").replace(")", " ")
            .split(Regex("\\s+")).filter { it.isNotEmpty() }
            .map { parseMove(it, n) ?: throw IllegalArgumentException("bad move '$it' for ${n}x$n") }

    fun parseMove(t: String, n: Int): Move? {
        val m = token.matchEntire(t) ?: return null
        val (prefix, letter, w, amountStr, prime) = m.destructured
        // The prime negates the count: "R2'" gives -2, a bare "R" gives 1.
        val amount = (if (amountStr.isEmpty()) 1 else amountStr.toInt()).let { if (prime.isNotEmpty()) -it else it }
        val all = (0 until n).toSet()
        // Lowercase face letters mean wide; x, y and z are lowercase but whole-cube.
        val lower = letter[0].isLowerCase() && letter[0] !in "xyz"
        val face = letter.uppercase(Locale.ROOT)[0]
        // Resolve which layers, counted from the named face, the move turns.
        val depth = when {
            face in "XYZ" -> 0 until n
            // Middle slices exist only for odd n above 1; on 3x3 this is layer 1.
            face in "MES" -> if (n % 2 == 1 && n > 1) (n / 2)..(n / 2) else return null
            w.isEmpty() && !lower -> if (prefix.isNotEmpty()) (prefix.toInt() - 1)..(prefix.toInt() - 1) else 0..0
            else -> 0 until (if (prefix.isEmpty()) 2 else prefix.toInt())
        }
        // Depths past the cube are rejected, e.g. "3Rw" on a 2x2.
        if (depth.last >= n) return null
        // (axis, whether the named face lies on the negative side of that axis)
        val (axis, negative) = when (face) {
            'R', 'X' -> 0 to false   // +x face
            'L', 'M' -> 0 to true
            'U', 'Y' -> 1 to false
            'D', 'E' -> 1 to true
            'F', 'S', 'Z' -> 2 to false // +z face
            'B' -> 2 to true
            else -> return null
        }
        val layers = when {
            face in "XYZ" -> all
            else -> depth.map { if (negative) n - 1 - it else it }.toSet()
        }
        // Quarter turns about the positive axis, mod 4; a full turn is kept as 4.
        val q = ((if (negative) -amount else amount) % 4 + 4) % 4
        return Move(axis, layers, if (q == 0) 4 else q)
    }

    fun invert(alg: String): String =
        // Grouping parentheses are dropped first, as parse does, so they never cling to a turn.
        alg.replace("(", " ").replace(")", " ").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.reversed().joinToString(" ") { t ->
            when {
                // Half turns undo themselves, so only the prime is dropped.
                t.endsWith("2'") -> t.dropLast(1)
                t.endsWith("2") -> t
                t.endsWith("'") -> t.dropLast(1)
                else -> t + "'"
            }
        }
}
