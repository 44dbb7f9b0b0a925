/*
 * Drives one round of the blindfold memo trainer. It fetches a scramble, times memorisation,
 * optionally counts down an execution delay, then collects recall until check grades it. Round
 * state is remembered with roundTick as key, so bumping roundTick from the results pane discards
 * all of it and the first LaunchedEffect starts the next round. A second effect, keyed on phase,
 * runs each phase's timer or focus work, and a third turns the camera toward the piece at the
 * caret of the active trace field. All the state holders are passed down to memoTrainerPane, which
 * reads and writes them.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.Puzzles
import kotlinx.coroutines.delay

@Composable
internal fun MemoTrainer(m: AppModel) {
    val bld = m.bld
    val setup = bld.setup
    // Keyed on setup, so a changed setup gets a new Tracer.
    val tracer = remember(setup) { Tracer(setup) }
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    val camera = remember { Camera() }

    // Bumping roundTick starts a new round: every state remembered with it as key resets, and the
    // effect below fetches a fresh scramble.
    val roundState = remember { mutableIntStateOf(0) }
    val roundTick by roundState
    val scrambleState = remember(roundTick) { mutableStateOf<String?>(null) }
    var scramble by scrambleState
    val phaseState = remember(roundTick) { mutableStateOf(MemoPhase.LOADING) }
    var phase by phaseState
    val memoStartState = remember(roundTick) { mutableLongStateOf(0L) }
    var memoStart by memoStartState
    val memoMsState = remember(roundTick) { mutableLongStateOf(0L) }
    val executeLeftState = remember(roundTick) { mutableLongStateOf(0L) }
    var executeLeft by executeLeftState
    // A ticking monotonic clock for the running time display.
    val nowState = remember { mutableLongStateOf(monoMillis()) }
    var nowMs by nowState

    val trace = remember(roundTick) { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    val recall = remember(roundTick) { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    val activeState = remember(roundTick) { mutableStateOf(PieceType.CORNER) }
    val active by activeState
    val resultsState = remember(roundTick) { mutableStateOf<List<TypeResult>?>(null) }
    // A missing or non-numeric preference gives no pause.
    val pauseState = remember { mutableIntStateOf(m.repo.pref("bld.execPause")?.toIntOrNull() ?: 0) }
    val execPause by pauseState
    // The focus requesters are not keyed on the round, so the same pair serves every round and
    // both the memo and the recall fields.
    val focus = remember { listOf(FocusRequester(), FocusRequester()) }

    // Runs on first composition and on each new round. The memo clock starts only after
    // freshScramble returns, so the time spent fetching isn't counted.
    LaunchedEffect(roundTick) {
        camera.reset()
        scramble = m.freshScramble(Event.E333BF)
        phase = MemoPhase.MEMO
        memoStart = monoMillis()
    }
    LaunchedEffect(phase) {
        when (phase) {
            MemoPhase.MEMO -> {
                // requestFocus can throw when the field isn't attached yet; a failure just leaves
                // focus where it is.
                runCatching { focus[0].requestFocus() }
                // Runs until phase changes, which cancels this effect; refreshing every 50 ms is
                // about 20 updates a second.
                while (true) {
                    nowMs = monoMillis()
                    delay(50)
                }
            }
            // Leaving EXECUTE early, as the skip button does, cancels this effect, so its own
            // switch to RECALL never runs.
            MemoPhase.EXECUTE -> {
                // With execPause 3 the countdown lasts 3000 ms; with 0 the loop never runs and
                // recall starts at once.
                val until = monoMillis() + execPause * 1_000L
                while (monoMillis() < until) {
                    // executeLeft is refreshed every 100 ms for the countdown display.
                    executeLeft = until - monoMillis()
                    delay(100)
                }
                phase = MemoPhase.RECALL
            }
            MemoPhase.RECALL -> {
                runCatching { focus[0].requestFocus() }
            }
            else -> Unit
        }
    }

    // Keyed on the scramble and setup so the state isn't recomputed on every recomposition.
    val state = remember(scramble, setup) { scramble?.let { setup.stateOf(it) } }
    // The text field of the active piece type: index 0 for corners, 1 for edges.
    val tv = trace[idx(active)]
    // Clamped so the text[cursor - 1] lookup below stays in range.
    val cursor = tv.selection.start.coerceIn(0, tv.text.length)
    // The piece to look at: the buffer before anything is typed, else the letter just
    // before the cursor.
    val lookPos = when (cursor) {
        // Example: with the caret after "AB", the look position is the scheme's position for B.
        0 -> setup.buffer(active)
        else -> setup.scheme.position(active, tv.text[cursor - 1])
    }
    // A letter the scheme doesn't map leaves lookSlot null, and the camera stays put.
    val lookSlot = lookPos?.let { Cube3.slotOf(active, it) }
    // Snap the camera to a corner facing the looked-at piece.
    var corner by remember(roundTick) { mutableStateOf(Triple(1, 1, 1)) }
    // Restarts whenever the looked-at slot or the phase changes; the camera moves only during
    // MEMO.
    LaunchedEffect(lookSlot, phase) {
        if (phase == MemoPhase.MEMO && lookSlot != null) {
            // viewCorner receives the current corner along with the slot, and its result is kept
            // for the next call.
            corner = Cube3.viewCorner(lookSlot, corner)
            val snap = cornerView(corner)
            // With reduced motion the camera moves without animation.
            camera.animateTo(snap.first, snap.second, if (m.reducedMotion) 0 else 260)
        }
    }

    // The pane receives the state holders themselves, not their values, so its buttons and fields
    // can change the phase, the texts, the pause and the round.
    Panes {
        memoTrainerPane(
            state, mapping, lookSlot, colors, camera,
            phaseState, m, executeLeftState, activeState,
            trace, cursor, focus, tv,
            memoMsState, memoStartState, recall,
            tracer, resultsState, scrambleState, bld, nowState,
            pauseState, setup, roundState,
        )
    }
}
