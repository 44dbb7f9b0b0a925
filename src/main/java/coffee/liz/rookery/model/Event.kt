/*
 * Lists the timer's events, tying each one's lookup id, full title and short label to a Puzzle.
 * byId turns a stored id back into its entry, or null when no entry matches.
 */
package coffee.liz.rookery.model

enum class Event(
    val id: String,
    val title: String,
    val short: String,
    val puzzle: Puzzle,
    val wca: Boolean = true,
) {
    E333("333", "3x3x3", "3x3", Puzzle.CUBE3),
    E222("222", "2x2x2", "2x2", Puzzle.CUBE2),
    E444("444", "4x4x4", "4x4", Puzzle.CUBE4),
    E555("555", "5x5x5", "5x5", Puzzle.CUBE5),
    E666("666", "6x6x6", "6x6", Puzzle.CUBE6),
    E777("777", "7x7x7", "7x7", Puzzle.CUBE7),
    E333BF("333bf", "3x3x3 Blindfolded", "3BLD", Puzzle.CUBE3),
    E333FM("333fm", "3x3x3 Fewest Moves", "FMC", Puzzle.CUBE3),
    E333OH("333oh", "3x3x3 One-Handed", "OH", Puzzle.CUBE3),
    CLOCK("clock", "Clock", "Clock", Puzzle.CLOCK),
    MINX("minx", "Megaminx", "Mega", Puzzle.MEGAMINX),
    PYRAM("pyram", "Pyraminx", "Pyra", Puzzle.PYRAMINX),
    SKEWB("skewb", "Skewb", "Skewb", Puzzle.SKEWB),
    SQ1("sq1", "Square-1", "Sq-1", Puzzle.SQUARE1),
    E444BF("444bf", "4x4x4 Blindfolded", "4BLD", Puzzle.CUBE4),
    E555BF("555bf", "5x5x5 Blindfolded", "5BLD", Puzzle.CUBE5),
    E333MBF("333mbf", "3x3x3 Multi-Blind", "MBLD", Puzzle.CUBE3),
    /**
     * FTO alone overrides wca, so every other entry keeps the default of true.
     */
    FTO("fto", "Face-Turning Octahedron", "FTO", Puzzle.FTO, wca = false);

    /**
     * True for exactly four entries: the 3x3, 4x4 and 5x5 blindfolded events and multi-blind.
     */
    val blind get() = this == E333BF || this == E444BF || this == E555BF || this == E333MBF

    companion object {
        /**
         * Searches entries in declaration order. The ids listed are all distinct, so at most one
         * entry can match.
         */
        fun byId(id: String): Event? = entries.firstOrNull { it.id == id }
    }
}
