package coffee.liz.rookery.bld

/** All 24 whole-cube rotations: each of the six up-face choices followed by one of four
 *  y turns. */
val WHOLE_CUBE_ROTATIONS: List<String> =
    listOf("", "x", "x2", "x'", "z", "z'").flatMap { up ->
        listOf("", "y", "y2", "y'").map { turns -> "$up $turns".trim() }
    }
