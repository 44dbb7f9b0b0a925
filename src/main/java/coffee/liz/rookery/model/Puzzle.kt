package coffee.liz.rookery.model

/** Puzzle classes. [cubeSize] is set only for n*n*n cubes. */
enum class Puzzle {
    CUBE2, CUBE3, CUBE4, CUBE5, CUBE6, CUBE7,
    PYRAMINX, SKEWB, MEGAMINX, SQUARE1, CLOCK, FTO;

    /**
     * A new cube class needs a branch here, or its size reads as null.
     */
    val cubeSize: Int? get() = when (this) {
        CUBE2 -> 2; CUBE3 -> 3; CUBE4 -> 4; CUBE5 -> 5; CUBE6 -> 6; CUBE7 -> 7
        else -> null
    }
}
