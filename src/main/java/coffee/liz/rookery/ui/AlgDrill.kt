/*
 * Runs a flash-card drill over algorithm cases: one case's plan and setup are shown, the user
 * reveals the algorithm, grades themselves, and the next case is picked. The pool, the picked id
 * and the timing live in remembered Compose state. algDrillReveal and algDrillGrade receive that
 * state and do the revealing, recording and resetting. Keys arrive through a preview handler on a
 * focused column, and the on-screen buttons call the same reveal and grade steps.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.monoMillis

/**
 * status decides pool membership and alg gives the text drawn and shown for each case; both are
 * called again on every recomposition.
 */
@Composable
internal fun AlgDrill(m: AppModel, cases: List<AlgCase>, status: (AlgCase) -> AlgStatus,
    alg: (AlgCase) -> String) {
    // When no case is marked LEARNING, every case is drilled instead. An empty `cases` leaves the
    // pool empty, and the screen shows "nothing to drill".
    val pool = cases.filter { status(it) == AlgStatus.LEARNING }.ifEmpty { cases }
    // List equality is structural, so a recomposition that rebuilds an equal id list keeps the
    // current pick.
    val ids = pool.map { "alg:${it.id}" }
    // Remembered without keys, so the recent list survives pool changes and grows by one id per
    // grade.
    val recent = remember { mutableStateListOf<String>() }
    // Ids get the "alg:" prefix before going to `m.bld`, and the prefix is stripped again to match
    // `AlgCase.id`. A new pick happens whenever the pool's ids change.
    val current = remember(ids) { mutableStateOf(m.bld.pick(ids, recent)?.removePrefix("alg:")) }
    // timing restarts whenever the drilled case changes
    val started = remember(current.value) { mutableLongStateOf(monoMillis()) }
    // Null until the answer is revealed; a new case starts hidden again.
    val shownAfter = remember(current.value) { mutableStateOf<Long?>(null) }
    // This also covers a remembered id that is no longer in the pool. The function returns before
    // any key handling is set up.
    val c = pool.firstOrNull { it.id == current.value } ?: run { Label("nothing to drill"); return }

    // One requester lives for the whole screen and is bound to the column below.
    val focus = remember { FocusRequester() }
    // Any failure from `requestFocus` is discarded.
    LaunchedEffect(current.value) { runCatching { focus.requestFocus() } }

    // shows the algorithm and notes how long it took to ask for it
    fun reveal() {
        algDrillReveal(shownAfter, started)
    }

    // records the answer for this case, then moves on to the next pick
    fun grade(hadIt: Boolean) {
        algDrillGrade(m, c, recent, ids, shownAfter, started, current, hadIt)
    }

    val keys = remember(shownAfter, started, m, c, current, ids) {
        // Built from the same state, so it acts on the case and timer shown now.
        AlgDrillKeyHandler(shownAfter, started, m, c, recent, ids, current)
    }
    // space reveals, then counts as "had it"; x counts as "missed" once the answer shows
    val onKey: (KeyEvent) -> Boolean = remember(shownAfter, started, m, c, current, ids) {
        { e ->
            if (e.type == KeyEventType.KeyDown) {
                when (e.key) {
                    // Space is always consumed: the first press reveals and the next one grades as
                    // had it.
                    Key.Spacebar -> {
                        if (shownAfter.value == null) reveal() else grade(true)
                        true
                    }
                    // X, Y and Up are handled only once the answer is shown. Before that they
                    // return false, so the event passes on.
                    Key.X -> if (shownAfter.value != null) {
                        grade(false); true
                    } else false
                    Key.Y, Key.DirectionUp -> if (shownAfter.value != null) {
                        grade(true); true
                    } else false
                    // Enter and Backspace go to the drill's key handler.
                    else -> keys(e)
                }
            } else false
        }
    }

    // focusRequester comes before focusable so the requester targets this column, and the preview
    // handler sees keys before any child, such as the buttons.
    Column(Modifier.fillMaxSize().focusRequester(focus).focusable().onPreviewKeyEvent(onKey),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The plan is drawn at 220dp in narrow layouts and 280dp otherwise.
            CasePlan(c, alg(c), size = if (LocalNarrow.current) 220.dp else 280.dp)
        }
        // The setup line is built from the alg text currently shown for the case.
        Label("setup  " + c.setup(alg(c)), style = Rk.t.mono.copy(fontSize = 14.sp),
            color = Rk.c.inkDim)
        Gap()
        val after = shownAfter.value
        // Before the reveal only the show button appears; afterwards the name, the algorithm, the
        // reveal time and both grade buttons take its place.
        if (after == null) {
            RetroButton("show", { reveal() },
                description = "show the algorithm (space)")
        } else {
            BasicText("${c.set.uppercase()} ${c.name}",
                style = Rk.t.heading.copy(color = Rk.c.heading))
            BasicText(alg(c), style = Rk.t.mono.copy(fontSize = 22.sp, color = Rk.c.ink))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // after is the reveal time in milliseconds since the case started.
                Label(formatTime(after) + "   ", style = Rk.t.mono,
                    color = Rk.c.inkDim)
                RetroButton("had it", { grade(true) },
                    description = "had it (space)")
                Label(" · ", color = Rk.c.inkDim)
                RetroButton("missed", { grade(false) },
                    description = "missed (x)")
            }
        }
        Gap()
        // The size check alone also passes when every case is learning, so the second check
        // confirms the pool fell back to the whole set.
        if (pool.size == cases.size && cases.none { status(it) == AlgStatus.LEARNING }) {
            Label("drilling the whole set; mark cases as learning to narrow it",
                color = Rk.c.inkDim, style = Rk.t.label)
        }
    }
}
