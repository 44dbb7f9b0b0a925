/*
 * Lays out the memo trainer in two panes from state holders that its caller owns. The main pane
 * shows the scrambled cube, with previous and next buttons that move the trace caret during MEMO.
 * In EXECUTE and RECALL it shows a sleeping penguin instead, with the delay countdown during
 * EXECUTE. The side pane shows the scramble and a timer, then the controls of the current phase:
 * memo fields, the delay choice and done in MEMO; recall fields and check in RECALL; results and
 * next in RESULT. The buttons move the round forward by writing phase, memoMs and round back into
 * those holders.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.CubeMapping

// The memo trainer's panes: the scrambled cube (or a sleeping penguin while
// executing and recalling) in the main pane; the scramble, the timer and the
// controls of the current phase in the side pane.
@Composable
internal fun PaneScope.memoTrainerPane(
    state: IntArray?,
    mapping: CubeMapping,
    lookSlot: Int?,
    colors: List<Color>,
    camera: Camera,
    phase: MutableState<MemoPhase>,
    m: AppModel,
    executeLeft: MutableLongState,
    active: MutableState<PieceType>,
    trace: SnapshotStateList<TextFieldValue>,
    cursor: Int,
    focus: List<FocusRequester>,
    tv: TextFieldValue,
    memoMs: MutableLongState,
    memoStart: MutableLongState,
    recall: SnapshotStateList<TextFieldValue>,
    tracer: Tracer,
    results: MutableState<List<TypeResult>?>,
    scramble: MutableState<String?>,
    bld: BldModel,
    now: MutableLongState,
    pause: MutableIntState,
    setup: BldSetup,
    round: MutableIntState,
) {
    // The branches are checked in order, so a missing state shows the placeholder in every phase,
    // even EXECUTE.
    Column(Modifier.main(), horizontalAlignment = Alignment.CenterHorizontally) {
        // While there is no cube state yet, a placeholder stands in for the cube.
        if (state == null) {
            // Fills the pane so the placeholder is centred where the cube will appear.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Label("…", color = Rk.c.inkDim)
            }
        } else if (phase.value != MemoPhase.EXECUTE && phase.value != MemoPhase.RECALL) {
            // scrambled cube: rotatable on the canvas, and the
            // view follows what you type
            PuzzleView(
                mapping.state(state), colors,
                Modifier.fillMaxWidth().weight(1f),
                camera = camera,
                description = "scrambled cube; the view follows what you type, and you can drag it",
                // the looked-at sticker is only marked while memorising
                highlight = lookSlot?.takeIf { phase.value == MemoPhase.MEMO }?.let { mapping.stickerOfSlot(it) },
                draggable = true,
            )
            // Stepping is offered only while memorising; in RESULT the cube shows without the
            // highlight or these buttons.
            if (phase.value == MemoPhase.MEMO) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled at the buffer, so step is never asked to move below 0.
                    RetroButton(
                        "←", { step(trace, cursor, active, focus, -1) },
                        enabled = cursor > 0, description = "previous target",
                    )
                    // Cursor 0 is the buffer; otherwise it shows the position within the active
                    // memo text, e.g. 3/8.
                    Label(
                        if (cursor == 0) "  buffer  " else "  $cursor/${tv.text.length}  ",
                        style = Rk.t.mono, color = Rk.c.inkDim,
                    )
                    // The two buttons keep the cursor within 0 to the memo text's length.
                    RetroButton(
                        "→", { step(trace, cursor, active, focus, 1) },
                        enabled = cursor < tv.text.length, description = "next target",
                    )
                }
            }
        } else {
            // In EXECUTE and RECALL the cube is replaced by the penguin, so the scramble isn't on
            // screen.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Penguin(PenguinAnim.SLEEP, size = 128.dp, reducedMotion = m.reducedMotion, frameMs = 700L)
                    if (phase.value == MemoPhase.EXECUTE) {
                        // the countdown of the execution delay, in whole seconds rounded up
                        val left = (executeLeft.longValue + 999) / 1000
                        // The countdown rounds up, so 1500 ms left shows 2, 1 ms shows 1, and only
                        // 0 shows 0.
                        Label("$left", color = Rk.c.inkDim, style = Rk.t.mono.copy(fontSize = 28.sp))
                    }
                    // Skip writes RECALL directly, which cancels the trainer's running countdown
                    // effect.
                    if (phase.value == MemoPhase.EXECUTE) {
                        // Skip ends the execution delay early and goes straight to recall.
                        RetroButton("skip", { phase.value = MemoPhase.RECALL })
                    }
                }
            }
        }
    }
    Column(Modifier.side(400.dp).sideScroll()) {
        // The scramble stays visible in every phase, including EXECUTE and RECALL when the cube is
        // hidden; an ellipsis stands in until it arrives.
        Label(scramble.value ?: "…", style = Rk.t.mono.copy(fontSize = 13.sp), color = Rk.c.inkDim)
        // While memorising the timer runs live from memoStart; in every other phase it shows the
        // frozen memo time.
        BasicText(
            formatTime(if (phase.value == MemoPhase.MEMO) now.longValue - memoStart.longValue else memoMs.longValue),
            style = Rk.t.mono.copy(color = Rk.c.ink, fontSize = 40.sp),
        )
        // Each phase moves on through a button that writes a state holder: done in MEMO, check in
        // RECALL, next in RESULT.
        when (phase.value) {
            MemoPhase.MEMO -> {
                // one memo field per piece type
                for (type in PieceType.entries) {
                    // idx maps the type to its slot, so the trace text, the focus requester and
                    // the active heading all use the same index.
                    val i = idx(type)
                    Label(
                        if (type == PieceType.CORNER) "corners" else "edges",
                        style = Rk.t.heading,
                        color = if (active.value == type) Rk.c.accent else Rk.c.heading,
                    )
                    // Focus changes on these fields decide which piece type is active, and that
                    // drives the highlighted heading.
                    SecretField(
                        trace[i], { trace[i] = it },
                        Modifier.fillMaxWidth()
                            .focusRequester(focus[i])
                            .onFocusChanged { memoFocusChanged(type, active, it) },
                        style = Rk.t.mono.copy(fontSize = 24.sp),
                        description = "${type.name.lowercase()} memo",
                    )
                }
                Gap()
                // A delay chosen here applies to this round's done press and is saved for later
                // rounds.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The selected tab is the pause holder's value, which was loaded from the
                    // preference when the trainer started.
                    Label("execution delay: ", color = Rk.c.inkDim)
                    // The tab values are seconds, and 0 means no delay.
                    Tabs(
                        listOf(0, 10, 20, 40), pause.intValue,
                        label = { if (it == 0) "off" else "${it}s" },
                        onSelect = { memoSetPause(m, pause, it) },
                        style = Rk.t.label,
                    )
                }
                // Pressing done freezes the memo time and leaves MEMO, which cancels the trainer's
                // live clock loop.
                RetroButton("done", {
                    // The time is read from the clock at the press, not from now, so it doesn't
                    // depend on when now was last updated.
                    memoMs.longValue = (monoMillis() - memoStart.longValue)
                    // With the delay off, EXECUTE is skipped and recall starts at once.
                    phase.value = if (pause.intValue > 0) MemoPhase.EXECUTE else MemoPhase.RECALL
                })
            }
            // The recall fields start empty each round because recall is remembered with the round
            // as key.
            MemoPhase.RECALL -> {
                for (type in PieceType.entries) {
                    // Recall uses the same slot index as memo, so check compares recall field i
                    // with trace field i.
                    val i = idx(type)
                    // Recall headings are never highlighted, since these fields don't update
                    // active.
                    Label(if (type == PieceType.CORNER) "corners" else "edges", style = Rk.t.heading, color = Rk.c.heading)
                    // The recall fields reuse the memo fields' focus requesters, indexed the same
                    // way by idx(type).
                    SecretField(
                        recall[i], { recall[i] = it },
                        Modifier.fillMaxWidth().focusRequester(focus[i]),
                        style = Rk.t.mono.copy(fontSize = 24.sp),
                        onSubmit = { check(state, m, bld, tracer, trace, recall, results, phase, memoMs, scramble) },
                        description = "${type.name.lowercase()} recall",
                    )
                }
                Gap()
                // This runs the same check as submitting a recall field, so either way ends the
                // recall.
                RetroButton("check", { check(state, m, bld, tracer, trace, recall, results, phase, memoMs, scramble) })
            }
            // LOADING and EXECUTE have no controls in the side pane.
            MemoPhase.LOADING -> Unit
            MemoPhase.EXECUTE -> Unit
            MemoPhase.RESULT -> {
                // Nothing is shown here until results has been set.
                results.value?.let { MemoResults(it, setup, tracer, state) }
                Gap()
                // Bumping round discards every round-keyed holder in the trainer, and its first
                // effect fetches a new scramble and returns to MEMO.
                RetroButton("next", { round.intValue += 1 })
            }
        }
    }
}

// The field that gains focus makes its piece type the active one.
private fun memoFocusChanged(type: PieceType, active: MutableState<PieceType>, f: FocusState) {
    // Losing focus changes nothing, so the type focused last stays active.
    if (f.isFocused) active.value = type
}

// The execution delay is kept in the bld.execPause preference, which the trainer reads at start.
private fun memoSetPause(m: AppModel, pause: MutableIntState, secs: Int) {
    // The state updates at once for the tabs; the stored string is what a later trainer reads back
    // with toIntOrNull.
    pause.intValue = secs
    m.repo.setPref("bld.execPause", "$secs")
}
