/*
 * Holds the memo trainer's scoring helpers: idx picks the field slot for a piece type, step moves
 * the caret in the active trace field, and check grades a finished recall. check takes the
 * trainer's state holders rather than plain values and reads the traced and recalled text from
 * them. It writes the results and the RESULT phase back into those holders, so the pane switches
 * to the results view. It then records a MemoSession through the repository, tallies the outcome
 * and says a reaction.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.model.MemoSession
import kotlin.math.max

@Composable
fun MemoTrainer(m: AppModel, bld: BldModel) {

    val tracer = remember { Tracer(bld.setup) }

    var round by remember { mutableIntStateOf(0) }
    var scramble by remember { mutableStateOf<String?>(null) }

    var phase by remember { mutableStateOf(MemoPhase.MEMO) }
    var memoStart by remember { mutableLongStateOf(0L) }
    var memoMs by remember { mutableLongStateOf(0L) }
    var executeLeft by remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(0L) }
    var active by remember { mutableStateOf(PieceType.CORNER) }
    // One text field per piece type: index 0 holds corners, index 1 holds edges.
    val trace = remember { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    val recall = remember { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    var results by remember { mutableStateOf<List<TypeResult>?>(null) }
    var pause by remember { mutableIntStateOf(0) }
    val focus = remember { List(2) { FocusRequester() } }

    var corner by remember { mutableStateOf(Triple(0, 0, 0)) }
}

// Every type other than CORNER maps to the edge slot.
fun idx(t: PieceType) = if (t == PieceType.CORNER) 0 else 1

// Moves the cursor of the active trace field by d, clamped to its text, and refocuses it.
internal fun step(trace: SnapshotStateList<TextFieldValue>, cursor: Int, activeState: MutableState<PieceType>, focus: List<FocusRequester>, d: Int) {
    val active by activeState
    val i = idx(active)
    // The new selection is collapsed to a single offset. Example: with text "ABCD" and cursor 3, d
    // = -1 puts the caret at 2; cursor 0 with d = -1 stays at 0, and cursor 4 with d = 1 stays at
    // 4.
    trace[i] = trace[i].copy(selection = TextRange((cursor + d).coerceIn(0, trace[i].text.length)))
    // Requesting focus throws when the requester isn't attached yet, so that failure is
    // ignored.
    runCatching { focus[i].requestFocus() }
}

/** Scores the traced and recalled letters of each piece type against the scrambled
 *  state, then logs the session and reports whether the recall solves the cube. */
internal fun check(
    state: IntArray?, m: AppModel, bld: BldModel, tracer: Tracer,
    trace: SnapshotStateList<TextFieldValue>, recall: SnapshotStateList<TextFieldValue>,
    resultsState: MutableState<List<TypeResult>?>, phaseState: MutableState<MemoPhase>,
    memoMsState: MutableLongState, scrambleState: MutableState<String?>,
) {
    // Delegated writes to results and phase land in the caller's state holders, so the trainer
    // picks them up on recomposition.
    var results by resultsState
    var phase by phaseState
    val memoMs by memoMsState
    val scramble by scrambleState
    // With no state, nothing is scored or logged and the phase stays unchanged.
    val s = state ?: return
    val out = PieceType.entries.map { type ->
        val (tt, tErr) = tracer.parse(trace[idx(type)].text, type)
        val (rt, rErr) = tracer.parse(recall[idx(type)].text, type)
        // The recall is judged by replaying it on the scrambled state, not by matching the
        // trace.
        val after = tracer.execute(s, rt)
        val tl = tracer.letters(tt)
        val rl = tracer.letters(rt)
        // Whether the trace itself is right is checked against the scrambled state, independently
        // of the recall.
        val mistake = tracer.firstMistake(s, tt, type)
        val solved = tracer.isSolved(after, type)
        // first position where the traced and recalled letters differ
        val mismatch = (0 until max(tl.length, rl.length)).firstOrNull { tl.getOrNull(it) != rl.getOrNull(it) }
        // distinct() drops an error message that both parses reported.
        TypeResult(type, tl, rl, mistake, solved, mismatch,
            tracer.wrongPieces(after, type), (tErr + rErr).distinct())
    }
    results = out
    phase = MemoPhase.RESULT
    // The overall result counts as solved only when every piece type's recall solves.
    val solved = out.all { it.recallSolves }
    // Each pair holds two targets, so an odd count rounds up: 13 targets across both types
    // gives (13 + 1) / 2 = 7 pairs.
    val pairsTotal = (PieceType.entries.sumOf { tracer.trace(s, it).size } + 1) / 2
    // Success is all-or-nothing: every pair counts only if every piece type solves, otherwise
    // 0. The logged corners and edges come from out[0] and out[1], which follow
    // PieceType.entries order.
    m.repo.addMemoSession(
        MemoSession(epochMillis(), pairsTotal, memoMs, if (solved) pairsTotal else 0),
        mapOf("scramble" to (scramble ?: ""), "corners" to out[0].recalled,
              "edges" to out[1].recalled,
              "tracedCorners" to out[0].traced, "tracedEdges" to out[1].traced),
    )
    // The tally and the spoken reaction use the same overall outcome as the logged success count.
    bld.tally(solved)
    m.say(if (solved) "squawk!" else "peck.")
}
