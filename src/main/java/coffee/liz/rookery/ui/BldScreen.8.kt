package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.Puzzles
import kotlin.random.Random
import kotlinx.coroutines.launch

// Target drill: asks where a letter's piece sits (or to find it) and turns the camera toward it.
@Composable
private fun Targets(m: AppModel) {
    val bld = m.bld
    val setup = bld.setup
    val tracer = remember(setup) { Tracer(setup) }
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    var find by remember { mutableStateOf(false) }
    var types by remember { mutableStateOf(setOf(PieceType.CORNER, PieceType.EDGE)) }
    val recent = remember { mutableStateListOf<Int>() }
    val scope = rememberCoroutineScope()
    val camera = remember { Camera() }

    data class Question(val type: PieceType, val home: Int, val where: Piece)

    // Picks a new target from the enabled piece types, avoiding recently asked ones.
    fun newQuestion(): Question {
        val pool = ArrayList<Int>()
        /**
         * Edges get homes 10..120 and corners 11..81. At least one type must be enabled, because
         * an empty pool makes nextInt throw.
         */
        if (types.contains(PieceType.EDGE)) (1..12).forEach { pool += it * 10 }
        if (types.contains(PieceType.CORNER)) (1..8).forEach { pool += it * 10 + 1 }
        var home = pool[Random.nextInt(pool.size)]
        /**
         * Draws from homes not asked recently, falling back to the whole pool when every home is
         * recent. A single-home pool keeps its only value.
         */
        if (pool.size > 1) repeat(2) {
            val fresh = pool.filter { it !in recent }
            home = (fresh.ifEmpty { pool })[Random.nextInt((fresh.ifEmpty { pool }).size)]
            if (home !in recent) return@repeat
        }
        /**
         * Recent keeps at most six homes, dropping the oldest first.
         */
        recent.add(home); if (recent.size > 6) recent.removeAt(0)
        /**
         * Edge homes are multiples of 10 and corner homes end in 1, so the last digit tells the
         * type apart.
         */
        val type = if (home % 10 >= 1) PieceType.CORNER else PieceType.EDGE
        val n = if (type == PieceType.CORNER) 8 else 12
        val down = Tracer.Piece(type, home)
        /**
         * With showCarry the piece may sit in any slot of its type. Otherwise it sits where the
         * tracer follows home down, or at home itself if that yields nothing.
         */
        val wherePool = (if (bld.showCarry) (0 until n).map { Tracer.Piece(type, it) }
        else listOf(tracer.traceDown(down))).distinct().ifEmpty { listOf(down) }
        val where = wherePool[Random.nextInt(wherePool.size)]
        return Question(type, home, Piece(where.type, where.id))
    }

    // A new question is drawn whenever the mode, the enabled types or the setup change.
    var q by remember(find, types, setup) { mutableStateOf(newQuestion()) }
    // The start time, verdict and typed text are keyed on q, so they reset with each question.
    val started by remember(q) { mutableLongStateOf(monoMillis()) }
    var verdict by remember(q) { mutableStateOf<Boolean?>(null) }
    var typed by remember(q) { mutableStateOf("") }
    // The key reads mode, piece kind and home, so a corner with home 21 in find mode becomes
    // "find:c:21".
    val item = (if (find) "find" else "name") + ":" + (if (q.type == PieceType.CORNER) "c" else "e") + ":" + q.home
    val whereSlot = Cube3.slotOf(q.type, q.where)
    // Kept across questions so each view corner is chosen relative to the previous one.
    var corner by remember { mutableStateOf(Triple(1, 1, 1)) }
    LaunchedEffect(q) {
        // The camera turns only when naming. Find mode leaves the search to the user.
        if (!find) {
            corner = Cube3.viewCorner(whereSlot, corner)
            val (y, p) = cornerView(corner)
            // Reduced motion uses a zero duration, so the camera jumps straight to the view.
            camera.animateTo(y, p, if (m.reducedMotion) 0 else 260)
        }
    }
    val letter = setup.scheme.letter(q.type, q.home)
    val kind = if (q.type == PieceType.CORNER) "corner" else "edge"
    Panes {
        Orientable(targetDisabled = find, cube = whereSlot, camera = camera,
            resetFocusKey = "$find:$types") {
            if (find) {
                val cube = Cube.solved(3)
                ColorTargetBoard(puzzle = cube, pieces = FacePose.of(cube), cameraT = 0f,
                    mapping = mapping, colors = colors, dim = 0.18f,
                    onPick = { slot, _ ->
                        verdict = slot == whereSlot
                        scope.launch { setup.recordTimed(item, monoMillis() - started, verdict == true) }
                        if (verdict == true) {
                            recent.add(q.home); if (recent.size > 6) recent.removeAt(0)
                            q = newQuestion()
                        }
                    })
            } else {
                ScrambleDisplay(listOf(AlgEntry("target", AlgNotation.join(Cube3.move.sorted("U U' R R' F F'"
                    .split(" ").filter { it in Cube3.move }))!!, setup)), stickerLetters = true)
            }
        }
        AnswerViz(
            when {
                find -> "Find ${if (q.type == PieceType.CORNER) "corner" else "edge"} $letter anywhere on the cube"
                verdict == false -> "On ${if (q.type == PieceType.CORNER) "corner" else "edge"} $letter now: ${setup.slots.word(q.where.type, q.where.id)}"
                else -> "Name ${kind} $letter wherever it is"
            },
            markers = setOf(whereSlot), cube3 = q.where,
            answer = if (verdict == false) AlgEntry("on no", "", setup, Visualizer.cube3(Cube3.homeLocation(q.type, q.home)), null) else null)
        Text("current $letter at:", style = MaterialTheme.typography.labelMedium,
            color = Warm.Muted, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
        ChoiceBar("Answer style", listOf("Location" to false, "Letter" to true),
            find, { find = it }, modifier = Modifier.padding(top = 4.dp))
        ChoiceBar("Types in play", listOf("EP" to setOf(PieceType.CORNER, PieceType.EDGE),
            "Corners" to setOf(PieceType.CORNER), "Edges" to setOf(PieceType.EDGE)),
            types, { types = it }, modifier = Modifier.padding(top = 4.dp))
        if (find) VoiceInput(provisional = typed, onHypothesis = { typed = it },
            onFinal = { said ->
                val hit = setup.slots.cells(setup.slots.allTargets()).firstOrNull { setup.slots.id(it) == said }
                    ?.let { targetForSlot(setup.slots, it)?.let { (ty, h) -> ty == q.type && h == q.home } } ?: false
                verdict = hit
                scope.launch { setup.recordTimed(item, monoMillis() - started, hit) }
                if (hit) {
                    recent.add(q.home); if (recent.size > 6) recent.removeAt(0)
                    typed = ""; q = newQuestion()
                }
            }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        // Rating also marks the home as recent, with the same cap of six, before moving on.
        RateBar { r -> recent.add(q.home); if (recent.size > 6) recent.removeAt(0)
            scope.launch { setup.record(item, targetCorrect(r), r == 4) }
            q = newQuestion() }
    }
}
