/*
 * Builds and caches the geometric models of the supported twisty puzzles, and parses each puzzle's
 * move notation into Turn lists. of dispatches on the Puzzle value to cube, pyraminx or skewb.
 * Each of these assembles face polygons and cut axes into a TwistyPuzzle, together with a parser
 * closure. The cube parser defers to Notation, while pyraminx and skewb split the algorithm with
 * tokens and match each token by regex.
 */
package coffee.liz.rookery.puzzle

import coffee.liz.rookery.model.Puzzle
import kotlin.math.sqrt

/** Builders for the puzzles the app supports, keyed by [Puzzle]. */
object Puzzles {

    fun of(p: Puzzle): TwistyPuzzle? {
        // A cached null is read the same as a miss, so an unsupported puzzle goes through the when
        // again on every call.
        cache[p]?.let { return it }
        val built = when (p) {
            // cubeSize!! throws if a cube entry has no size.
            Puzzle.CUBE2, Puzzle.CUBE3, Puzzle.CUBE4, Puzzle.CUBE5, Puzzle.CUBE6, Puzzle.CUBE7 -> cube(p.cubeSize!!)
            Puzzle.PYRAMINX -> pyraminx()
            Puzzle.SKEWB -> skewb()
            else -> null
        }
        cache[p] = built
        return built
    }
    private val cache = HashMap<Puzzle, TwistyPuzzle?>()

    /** The puzzle's colour scheme; one entry per face. */
    fun colors(p: Puzzle): List<Long> = when (p) {
        Puzzle.PYRAMINX -> listOf(0x2DB84D, 0xE02424, 0x2266E0, 0xFFD500)
        else -> listOf(0xF4F4F4, 0xE02424, 0x2DB84D, 0xFFD500, 0xFF8A00, 0x2266E0)
    }.map { it.toLong() }

    // ----- NxN cube -------------------------------------------------------

    fun cube(n: Int): TwistyPuzzle {
        fun v(x: Int, y: Int, z: Int) = V3(x.toDouble(), y.toDouble(), z.toDouble())
        val faces = listOf(
            Polygon(listOf(v(-1, 1, -1), v(-1, 1, 1), v(1, 1, 1), v(1, 1, -1))),
            Polygon(listOf(v(1, 1, 1), v(1, -1, 1), v(1, -1, -1), v(1, 1, -1))),
            Polygon(listOf(v(-1, 1, 1), v(-1, -1, 1), v(1, -1, 1), v(1, 1, 1))),
            Polygon(listOf(v(-1, -1, 1), v(-1, -1, -1), v(1, -1, -1), v(1, -1, 1))),
            Polygon(listOf(v(-1, 1, -1), v(-1, -1, -1), v(-1, -1, 1), v(-1, 1, 1))),
            Polygon(listOf(v(1, 1, -1), v(1, -1, -1), v(-1, -1, -1), v(-1, 1, -1))),
        )
        // Interior cut planes, evenly spaced across [-1, 1].
        val cuts = (1 until n).map { 2.0 * it / n - 1.0 }
        // Every axis shares the same cuts; for n = 3 they are -1/3 and 1/3, which split [-1, 1]
        // into three equal layers.
        val axes = listOf(
            Axis("x", v(1, 0, 0), cuts, 4),
            Axis("y", v(0, 1, 0), cuts, 4),
            Axis("z", v(0, 0, 1), cuts, 4),
        )
        // The move's quarter count is reduced modulo 4, so 5 becomes 1.
        return TwistyPuzzle("${n}x$n", faces, axes) { alg ->
            Notation.parse(alg, n).map { Turn(it.axis, it.layers, it.quarter % 4) }
        }
    }

    // ----- Pyraminx -------------------------------------------------------

    fun pyraminx(): TwistyPuzzle {
        // Corners of a regular tetrahedron with unit circumradius; r is the
        // base corners' distance from the vertical axis.
        val r = sqrt(2.0) * 2.0 / 3.0
        val u = V3(0.0, 1.0, 0.0)
        // Each base corner has y = -1/3 and distance r from the axis, so r² + 1/9 = 8/9 + 1/9 = 1
        // and it also lies at unit radius.
        val l = V3(-r * sqrt(3.0) / 2.0, -1.0 / 3.0, r / 2.0)
        val rr = V3(r * sqrt(3.0) / 2.0, -1.0 / 3.0, r / 2.0)
        val b = V3(0.0, -1.0 / 3.0, -r)

        // Keeps the winding whose normal has a positive dot product with the centroid; otherwise
        // it swaps the last two corners to flip it.
        fun oriented(a: V3, b: V3, c: V3): Polygon {
            val p = Polygon(listOf(a, b, c))
            return if (p.normal.dot(p.centroid) > 0) p else Polygon(listOf(a, c, b))
        }
        val faces = listOf(
            oriented(u, l, rr), oriented(u, b, l), oriented(u, rr, b), oriented(l, b, rr),
        )
        // Cut planes at 1/3 and 2/3 of the way from each opposite face to its tip.
        val cuts = listOf(1.0 / 9.0, 5.0 / 9.0)
        // Each tip is at distance 1 along its axis and the opposite face is at -1/3, a span of
        // 4/3, so the cuts sit at -1/3 + 4/9 = 1/9 and -1/3 + 8/9 = 5/9.
        val axes = listOf(
            Axis("U", u, cuts, 3), Axis("L", l, cuts, 3),
            Axis("R", rr, cuts, 3), Axis("B", b, cuts, 3),
        )
        return TwistyPuzzle("pyraminx", faces, axes) { alg ->
            tokens(alg).map { t ->
                val m = Regex("""^([ULRBulrb])(')?$""").matchEntire(t)
                    ?: throw IllegalArgumentException("bad pyraminx move '$t'")
                // The letter order in "ULRB" follows the axes list, so U maps to axis 0 and B to
                // axis 3.
                val a = "ULRB".indexOf(m.groupValues[1][0].uppercaseChar())
                // A lowercase letter turns only layer 0, while an uppercase letter turns layers 0
                // and 1.
                val layers = if (m.groupValues[1][0].isLowerCase()) setOf(0) else setOf(0, 1)
                val q = if (m.groupValues[2].isEmpty()) 1 else 2
                Turn(a, layers, q)
            }
        }
    }

    // ----- Skewb ----------------------------------------------------------

    fun skewb(): TwistyPuzzle {
        // The skewb's faces are the six faces of a 1x1 cube.
        val f = faces(cube(1))
        // k scales (±1, ±1, ±1), whose length is √3, down to unit length.
        val k = 1.0 / sqrt(3.0)
        fun c(x: Int, y: Int, z: Int) = V3(x * k, y * k, z * k)
        // One cut through the centre per corner axis.
        val axes = listOf(
            Axis("R", c(1, -1, -1), listOf(0.0), 3),
            Axis("U", c(-1, 1, -1), listOf(0.0), 3),
            Axis("L", c(-1, -1, 1), listOf(0.0), 3),
            Axis("B", c(-1, -1, -1), listOf(0.0), 3),
        )
        // Each skewb move turns layer 0 about one corner axis, with amount 1 for a plain letter
        // and 2 for a primed one.
        return TwistyPuzzle("skewb", f, axes) { alg ->
            tokens(alg).map { t ->
                val m = Regex("""^([RULB])(')?$""").matchEntire(t)
                    ?: throw IllegalArgumentException("bad skewb move '$t'")
                // The letter order in "RULB" matches the axes list, so R is axis 0 and B is axis
                // 3.
                val a = "RULB".indexOf(m.groupValues[1][0])
                val q = if (m.groupValues[2].isEmpty()) 1 else 2
                Turn(a, setOf(0), q)
            }
        }
    }

    /**
     * Returns the stickers of a puzzle built here; skewb passes a freshly built cube(1), not a
     * cached one.
     */
    private fun faces(t: TwistyPuzzle) = t.stickers

    /**
     * Parentheses become spaces before the split on whitespace, so "(U R') L" yields U, R' and L.
     */
    private fun tokens(alg: String) =
        alg.replace("(", " ").replace(")", " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
}
