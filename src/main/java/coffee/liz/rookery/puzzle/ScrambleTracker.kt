package coffee.liz.rookery.puzzle

/**
 * Tracks a physical 3x3 cube against a scramble: keeps a model of the cube,
 * the plan of face turns still to do to reach the scrambled state, and which
 * of the presented turns are done.
 *
 * [solver] returns a solution for a facelets string, or null when it has none.
 */
class ScrambleTracker(private val solver: (String) -> String?) {

    /** True after the plan was recomputed from a state other than solved;
     *  false when the scramble was planned from a solved cube. */
    var corrected = false
        private set

    /** True while the model's state is trusted. While false there is no plan. */
    var known = false
        private set

    private var target: List<String> = emptyList()  // scramble as face turns
    private var cube = NxnCube(3)                   // model of the physical cube

    /**
     * The sequence index of the plan's head, or -1 once the plan is empty.
     */
    val current: Int
        get() = remaining.firstOrNull() ?: -1

    /** The cube is known, nothing is left in the plan, and there is a scramble. */
    val scrambled: Boolean get() = known && plan.isEmpty() && target.isNotEmpty()

    /**
     * This counts the scramble's turns, which can differ from sequence.size after a replan.
     */
    val total: Int get() = target.size

    fun move(m: String) {
        // Moves made while the state is unknown are dropped, and the model is not updated.
        if (!known) return
        cube.apply(m)
        // A turn on the plan's head face advances the plan. A turn matching the
        // second entry also counts when the head is on the opposite face.
        // Anything else re-plans from the model.
        val turn = m[0]
        val q = quarters(m)
        var idx = -1
        if (plan.isNotEmpty() && plan[0][0] == turn) {
            idx = 0
        } else if (plan.size > 1 && plan[1][0] == turn && opposite(plan[0][0]) == turn) {
            idx = 1
        }
        if (idx < 0) {
            replan()
            return
        }
        // The +4 undoes Kotlin's negative remainder. For a plan of R and a move of R', (1 - 3) % 4
        // = -2, which gives 2 and leaves "R2".
        val left = ((quarters(plan[idx]) - q) % 4 + 4) % 4
        val t = plan.toMutableList()
        // A partly done entry is rewritten in place, and its sequence index stays undone.
        if (left == 0) t.removeAt(idx)
        else t[idx] = "$turn${suffix(left)}"
        plan = t
        if (left == 0) {
            // remaining runs parallel to plan, so removing the same index keeps the two aligned.
            val col = remaining.removeAt(idx)
            done = done + col
        }
    }

    // plan: the turns still owed, as face turns. sequence: the turns being
    // presented; done holds the indices of sequence already performed, and
    // remaining maps plan[k] to its index in sequence.
    var plan: List<String> = emptyList()
        private set
    var sequence: List<String> = emptyList()
        private set
    var done: Set<Int> = emptySet()
        private set
    private var remaining: MutableList<Int> = mutableListOf()

    private fun setRun(seq: List<String>) {
        plan = seq
        sequence = seq
        done = emptySet()
        remaining = seq.indices.toMutableList()
    }

    private var targetFacelets: String = Cube3x3.SOLVED

    /** The model's facelets while known, otherwise null. */
    val facelets: String? get() = if (known) Cube3x3.facelets(cube) else null

    /** Apply a new scramble (face turns) and plan toward it, from the model when
     *  the cube is known, otherwise from [facelets]. */
    fun reset(scramble: String, facelets: String?) {
        // An unparsable scramble gives an empty target, which makes targetFacelets the solved
        // state.
        target = runCatching { Cube3x3.faceTurns(scramble) }.getOrDefault(emptyList())
        // The state the scramble leads to; an unparsable scramble leaves an
        // empty target.
        targetFacelets = Cube3x3.facelets(
            NxnCube(3).apply(target.joinToString(" "))
        )
        if (known) start() else sync(facelets)
    }

    /** Set the model from a facelets reading and plan from there. A null
     *  reading, or one the solver can't solve, leaves the state unknown. */
    fun sync(facelets: String?) {
        if (facelets == null) {
            known = false
            setRun(emptyList())
            return
        }
        val pathToMirror = solver(facelets)
        if (pathToMirror == null) {
            known = false
            setRun(emptyList())
            return
        }
        // Applying the inverse of a solution to a solved cube rebuilds the reported state.
        cube = NxnCube(3).apply(Notation.invert(pathToMirror))
        known = true
        start()
    }

    private fun start() {
        // With no target there is no plan, and scrambled stays false.
        if (target.isEmpty()) {
            setRun(emptyList())
            return
        }
        // The new scramble is presented first. From a solved cube the plan is the scramble itself,
        // and a cube already in its state shows it all done.
        setRun(target)
        if (cube.isSolved) {
            corrected = false
        } else {
            replan()
        }
    }

    /** Plans from the model's current state to the scramble's target state, or
     *  marks every presented turn done when the cube is already there. */
    private fun replan() {
        if (Cube3x3.facelets(cube) == targetFacelets) {
            plan = emptyList()
            done = sequence.indices.toSet()
            remaining.clear()
            known = true
            return
        }
        // A solution of the inverted scramble followed by the inverted solution
        // of the current state takes the cube from here to the target.
        val toMirror = NxnCube(3).apply(Notation.invert(target.joinToString(" ")))
        val pathToMirror = solver(Cube3x3.facelets(cube))
        if (pathToMirror == null) {
            known = false
            setRun(emptyList())
            return
        }
        toMirror.apply(Notation.invert(pathToMirror))
        val tail = solver(Cube3x3.facelets(toMirror))
        if (tail == null) {
            known = false
            setRun(emptyList())
            return
        }
        // The new plan becomes the presented sequence, and no turn counts as done.
        setRun("""\s+""".toRegex().split(tail).filter { it.isNotEmpty() })
        corrected = true
        known = true
    }

    /** Set the model from a reported facelets string; true when it changed. */
    fun correct(reported: String): Boolean {
        // An unchanged reading skips the solver. The plan is never touched here.
        if (known && Cube3x3.facelets(cube) == reported) return false
        // A solved reading needs no solver call.
        if (reported == Cube3x3.SOLVED) {
            cube = NxnCube(3)
            known = true
            return true
        }
        // An unsolvable reading leaves both the model and known as they were.
        val solution = solver(reported) ?: return false
        cube = NxnCube(3).apply(Notation.invert(solution))
        known = true
        return true
    }

    fun replanFromHere() {
        // Recompute the plan from the current model.
        if (known) start()
    }

    fun turn(m: String) {
        // Apply a turn to the model without touching the plan.
        if (known) cube.apply(m)
    }

    val solved: Boolean get() = known && cube.isSolved

    private fun quarters(m: String): Int = when {
        m.endsWith("2") -> 2
        // A prime turn counts as three clockwise quarters.
        m.endsWith("'") -> 3
        else -> 1
    }

    private fun suffix(n: Int): String = when (n) {
        2 -> "2"
        3 -> "'"
        else -> ""
    }

    /**
     * In this order, opposite faces sit three apart: U and D, R and L, F and B.
     */
    private fun opposite(f: Char): Char = "URFDLB"[("URFDLB".indexOf(f) + 3) % 6]
}
