/*
 * Runs the BLD target drill. Each question comes from a random scramble and picks a sticker of an
 * enabled piece type. Name mode asks for the letter of the home of the piece now on that sticker,
 * and find mode shows a letter to locate on the net. Targets owns the drill state: mode, enabled
 * types, recent items, current question, start time, verdict, typed text and camera. It hands all
 * of this to targetsPane, which grades answers and sets the next question. newTargetsQuestion
 * builds questions and avoids recently asked homes.
 */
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
import coffee.liz.rookery.bld.BldSetup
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
internal fun Targets(m: AppModel) {
    val bld = m.bld
    val setup = bld.setup
    // The tracer and the question both depend on setup, so both are keyed on it and rebuilt
    // together.
    val tracer = remember(setup) { Tracer(setup) }
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    // The puzzle colours are converted once with rgb and passed to the 3D view.
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    val findState = remember { mutableStateOf(false) }
    val find by findState
    val typesState = remember { mutableStateOf(setOf(PieceType.CORNER, PieceType.EDGE)) }
    val types by typesState
    // Recent item keys outlive each question. answer appends to them, and newTargetsQuestion reads
    // only the last six.
    val recent = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    // One camera instance is remembered, so the LaunchedEffect below and the 3D view in the pane
    // share it.
    val camera = remember { Camera() }

    // A new question is drawn whenever the mode, the enabled types or the setup change.
    val qState = remember(find, types, setup) { mutableStateOf(newTargetsQuestion(setup, tracer, types, recent)) }
    val q by qState
    // The start time, verdict and typed text are keyed on q, so they reset with each question.
    val started = remember(q) { mutableLongStateOf(monoMillis()) }
    val verdict = remember(q) { mutableStateOf<Boolean?>(null) }
    val typed = remember(q) { mutableStateOf("") }
    // The key reads mode, piece kind and home, so a corner with home 21 in find mode becomes
    // "find:c:21".
    val item = (if (find) "find" else "name") + ":" + (if (q.type == PieceType.CORNER) "c" else "e") + ":" + q.home
    // whereSlot is the asked sticker's net slot. The ring, the find-mode check and the camera turn
    // all use it.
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
    // This is the letter the scheme gives the home sticker. Name mode expects it typed, and find
    // mode displays it.
    val letter = setup.scheme.letter(q.type, q.home)
    val kind = if (q.type == PieceType.CORNER) "corner" else "edge"
    Panes {
        targetsPane(whereSlot, verdict, bld, item, started, scope, qState, setup, tracer, mapping, colors, camera,
            kind, findState, recent, typesState, letter, typed)
    }
}

/**
 * A question from a fresh random scramble in the solving orientation: a sticker of one of the
 * enabled [types] ([where]) and the home of the sticker now there. Homes on the buffer piece are
 * never asked, nor, while others remain, the homes of the last six answered items in [recent].
 */
internal fun newTargetsQuestion(setup: BldSetup, tracer: Tracer, types: Set<PieceType>, recent: List<String>): TargetsQuestion {
    val state = setup.stateOf(randomScramble())
    // types must not be empty here for random to pick one. The pane's type buttons never leave the
    // set empty.
    val type = types.random()
    val homes = tracer.homes(state, type)
    val buffer = Cube3.pieceId(type, setup.buffer(type))
    // All 24 stickers of the chosen type are candidates except those whose home lies on the buffer
    // piece.
    val pool = (0 until 24).filter { Cube3.pieceId(type, homes[it]) != buffer }
    val kind = if (type == PieceType.CORNER) "c" else "e"
    val asked = recent.takeLast(6)
    val where = pool.filter { w -> asked.none { it.endsWith(":$kind:${homes[w]}") } }.ifEmpty { pool }.random()
    return TargetsQuestion(state, type, homes[where], where)
}
