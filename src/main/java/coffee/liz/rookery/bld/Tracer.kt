package coffee.liz.rookery.bld

/**
 * Tracing and sheet execution over a given setup.
 */
class Tracer(private val setup: BldSetup) {

    private val solved: IntArray = setup.solvedColors

    /** Color-identity homes: hp[p] = home position of whatever piece now sits at p. */
    fun homes(state: IntArray, type: PieceType): IntArray {
        val hp = IntArray(24)
        for (q in 0 until 24) {
            val pcolors = Cube3.pieceFrom(type, q).map { state[Cube3.slotOf(type, it)] }
            // Matching compares the color lists in order, so a twisted piece maps to the home
            // position whose stickers read the same way. first throws if no home matches, for
            // example on a state with impossible colors.
            hp[q] = (0 until 24).first { h ->
                Cube3.pieceFrom(type, h).map { solved[Cube3.slotOf(type, it)] } == pcolors
            }
        }
        return hp
    }

    fun isSolved(state: IntArray, type: PieceType): Boolean =
        (0 until 24).all { state[Cube3.slotOf(type, it)] == solved[Cube3.slotOf(type, it)] }

    /**
     * Full target list for this position: the buffer cycle is walked first, then every
     * remaining cycle.
     */
    fun trace(state: IntArray, type: PieceType): List<Target> {
        val hp = homes(state, type)
        val buffer = setup.buffer(type)
        val bufferPiece = Cube3.pieceId(type, buffer)
        val out = mutableListOf<Int>()
        val handled = mutableSetOf(bufferPiece)
        // Solved pieces are marked handled up front, so the later loop never anchors a cycle on
        // them.
        for (p in 0 until 24) if (tracePieceSolved(type, hp, p)) handled += Cube3.pieceId(type, p)

        // Buffer cycle: follow targets until the buffer piece comes back.
        var cur = buffer
        while (true) {
            val t = hp[cur]
            // The comparison is by piece, not position, so reaching the buffer piece in any
            // orientation ends the cycle without emitting it.
            if (Cube3.pieceId(type, t) == bufferPiece) break
            out += t
            handled += Cube3.pieceId(type, t)
            cur = t
        }
        // Remaining cycles, anchored at the lowest unhandled letter, followed fully.
        while (true) {
            // minByOrNull returns null once every piece is handled, which ends the outer loop.
            val anchor = (0 until 24)
                .filter { Cube3.pieceId(type, it) !in handled }
                .minByOrNull { setup.scheme.letter(type, it) } ?: break
            handled += Cube3.pieceId(type, anchor)
            out += anchor
            var c = anchor
            while (true) {
                val t = hp[c]
                // The closing target is emitted too, so each extra cycle lists the anchor piece at
                // both ends, possibly in a different orientation.
                out += t
                handled += Cube3.pieceId(type, t)
                if (Cube3.pieceId(type, t) == Cube3.pieceId(type, anchor)) break
                c = t
            }
        }
        return out.map { Target(type, it) }
    }

    /** A piece whose positions all hold their own targets has nothing to trace. */
    private fun tracePieceSolved(type: PieceType, hp: IntArray, pos: Int): Boolean =
        Cube3.pieceFrom(type, pos).all { hp[it] == it }

    /** Apply a buffer<->target swap for each target in order. */
    fun execute(state: IntArray, targets: List<Target>): IntArray {
        // Works on a copy, so the caller's state is never changed.
        val s = state.copyOf()
        for (t in targets) {
            val a = Cube3.pieceFrom(t.type, setup.buffer(t.type))
            val b = Cube3.pieceFrom(t.type, t.pos)
            // Positions are paired by index k, so both pieces must list their positions in a
            // matching orientation order.
            for (k in a.indices) {
                val sa = Cube3.slotOf(t.type, a[k])
                val sb = Cube3.slotOf(t.type, b[k])
                // Swap idiom: s[sb] is read before the also block overwrites it.
                s[sa] = s[sb].also { s[sb] = s[sa] }
            }
        }
        return s
    }

    /**
     * The first target that deviates from what the buffer holds.
     *
     * [index] is the offending target index, [expected] the position that should have
     * been targeted (null when none is known), and [brokeIntoSolved] whether the target
     * broke into an already solved piece.
     */
    data class Mistake(val index: Int, val expected: Int?, val brokeIntoSolved: Boolean = false)

    /** @return null if the targets solve the type, otherwise the first mistake. */
    fun firstMistake(state: IntArray, targets: List<Target>, type: PieceType): Mistake? {
        var s = state
        val buffer = setup.buffer(type)
        val bufferPiece = Cube3.pieceId(type, buffer)
        for ((i, t) in targets.withIndex()) {
            val hp = homes(s, type)
            val partner = hp[buffer]
            // With the buffer piece home, any target on an unsolved piece starts a new cycle and
            // is accepted.
            if (Cube3.pieceId(type, partner) == bufferPiece) {
                // Buffer piece is home: targeting an already solved piece is a mistake.
                if (tracePieceSolved(type, hp, t.pos)) return Mistake(i, null, brokeIntoSolved = true)
            } else if (t.pos != partner) {
                return Mistake(i, partner)
            }
            s = execute(s, listOf(t))
        }
        if (isSolved(s, type)) return null
        val partner = homes(s, type)[buffer]
        val bp = Cube3.pieceId(type, partner)
        /**
         * An index equal to targets.size means the list ran out before the type was solved.
         */
        return Mistake(targets.size, if (bp == bufferPiece) null else partner)
    }

    /** Names of the pieces that have any facelet differing from the solved colors. */
    fun wrongPieces(state: IntArray, type: PieceType): List<String> =
        (0 until 24).map { Cube3.pieceId(type, it) }
            .distinct()
            .filter { id ->
                Cube3.pieceFrom(type, id).any { state[Cube3.slotOf(type, it)] != solved[Cube3.slotOf(type, it)] }
            }
            .map { Cube3.pieceName(type, it) }

    /** Solver letters for a target list, in order. */
    fun letters(targets: List<Target>): String =
        targets.joinToString("") { setup.scheme.letter(it.type, it.pos).toString() }

    /**
     * Parse raw sheet text into targets, reporting any letters it couldn't place as
     * targets. Letters on the buffer piece can never be targets, so those are errors.
     */
    fun parse(text: String, type: PieceType): Pair<List<Target>, List<String>> {
        val errors = mutableListOf<String>()
        val buf = Cube3.pieceId(type, setup.buffer(type))
        // Non-letters are dropped. Letters that can't be placed are collected as errors, and
        // parsing continues.
        val targets = text.filter { it.isLetter() }.mapNotNull { ch ->
            val p = setup.scheme.position(type, ch)
            when {
                p == null -> { errors += "'$ch' isn't a ${type.name.lowercase()} letter"; null }
                Cube3.pieceId(type, p) == buf -> { errors += "'$ch' is on the buffer piece"; null }
                else -> Target(type, p)
            }
        }
        return targets to errors
    }

    /** True when the corner target count is odd. */
    fun hasParity(cornerTargets: List<Target>): Boolean = cornerTargets.size % 2 == 1
}
