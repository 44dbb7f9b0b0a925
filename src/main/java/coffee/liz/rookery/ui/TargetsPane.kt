/*
 * Draws the target drill screen and grades its answers. The main area shows the scrambled cube: a
 * flat net in find mode, or a 3D view with the asked sticker ringed in name mode. The side column
 * shows the prompt, the verdict, the letter display or input, and the mode and piece-type
 * controls. Every input goes through answer, which grades once per question, records and tallies
 * the result, and after a pause replaces q. Targets keys its verdict, start time and typed text on
 * q, so they reset with it.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.monoMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * All state arrives from Targets, and the pane keeps none of its own apart from a focus requester.
 * Writing find or types makes Targets draw a new question.
 */
@Composable
internal fun PaneScope.targetsPane(
    whereSlot: Int, verdict: MutableState<Boolean?>,
    bld: BldModel, item: String,
    started: MutableLongState, scope: CoroutineScope,
    q: MutableState<TargetsQuestion>, setup: BldSetup,
    tracer: Tracer, mapping: CubeMapping, colors: List<Color>, camera: Camera,
    kind: String, find: MutableState<Boolean>,
    recent: SnapshotStateList<String>, types: MutableState<Set<PieceType>>,
    letter: Char, typed: MutableState<String>,
) {
    Box(Modifier.main(), contentAlignment = Alignment.Center) {
        if (find.value) {
            // Find mode draws the raw question state on the net, while name mode maps it onto the
            // 3D puzzle first.
            val scrambled = q.value.state
            // Narrow layouts shrink each net cell to fit.
            val span = if (LocalNarrow.current) 30.dp else 44.dp
            // After a wrong answer the net rings the slot that was asked for.
            val highlight = if (verdict.value == false) whereSlot else null
            // Every net sticker gets the same description, "sticker". A tap counts as right only
            // on the exact slot asked for; another sticker of the same piece counts as wrong.
            CubeNet(
                scrambled, span, selected = highlight, describe = { "sticker" }, onPick = { slot ->
                    // Only taps on a corner or edge sticker count as an answer.
                    if (Cube3.positionOf(PieceType.CORNER, slot) != null ||
                        Cube3.positionOf(PieceType.EDGE, slot) != null
                    ) answer(
                        bld,
                        item,
                        recent,
                        scope,
                        verdict,
                        started,
                        setup,
                        tracer,
                        types,
                        find,
                        q,
                        right = slot == whereSlot,
                    )
                },
            )
        } else {
            // Name mode maps the state onto the 3D puzzle, so the asked slot is turned into that
            // puzzle's sticker for the ring.
            val scrambled = mapping.state(q.value.state)
            // The camera passed here is the one Targets turns toward each new question in name
            // mode.
            PuzzleView(scrambled, colors, Modifier.fillMaxSize(), camera, description = "scrambled cube with one $kind sticker ringed", highlight = mapping.stickerOfSlot(whereSlot))
        }
    }
    Column(Modifier.side(330.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(if (find.value) "find the $kind" else "name the ringed $kind", Modifier.weight(1f), Rk.c.inkDim)
            // The verdict row stays hidden until an answer is given, then shows the correct letter
            // and sticker name in the good or bad colour.
            verdict.value?.let {
                // The polite live region lets screen readers announce the verdict when it appears.
                val targets = "$letter  ${Cube3.stickerName(q.value.type, q.value.home)}"
                Label(
                    targets,
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    if (it) Rk.c.good else Rk.c.bad,
                    Rk.t.heading.copy(fontSize = 20.sp),
                )
            }
        }
        if (find.value) {
            // Find mode shows the letter in large type and takes answers only from taps on the
            // net.
            BasicText(letter.toString(), style = Rk.t.mono.copy(color = Rk.c.ink, fontSize = 72.sp, fontWeight = FontWeight.Bold))
        } else {
            // remember keeps one FocusRequester across recompositions for the letter field.
            val focus = remember { FocusRequester() }
            // Keyed on the question, so focus returns to the letter field each time a new question
            // arrives.
            LaunchedEffect(q.value) { focus.requestFocus() }
            // Answers as soon as one letter remains; input with no letters clears the field
            // without answering. The answer counts as right when the scheme maps the letter back
            // to the asked sticker's home.
            val onValue = { value: String ->
                // Keep only the first letter typed.
                val c = value.uppercase().filter { it.isLetter() }.take(1)
                typed.value = c
                if (c.isNotEmpty()) answer(
                    bld, item, recent, scope, verdict, started, setup, tracer, types, find, q,
                    right = setup.scheme.position(q.value.type, c[0]) == q.value.home,
                )
            }
            // The field shows typed, so after filtering it holds at most one uppercase letter.
            // Typing "b7" leaves "B" and answers at once, while typing "7" just clears the field.
            RetroField(typed.value, onValue, Modifier.width(90.dp).focusRequester(focus), style = Rk.t.mono.copy(fontSize = 48.sp, textAlign = TextAlign.Center), description = "letter for the ringed sticker")
        }
        Hr()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Switching mode writes find, and Targets keys the question on it, so a new question
            // is drawn.
            Tabs(listOf(false, true), find.value, { if (it) "find" else "name" }, { find.value = it })
            Label("   ", color = Rk.c.inkDim)
            // There is one button per piece type, labelled by its lowercased name plus "s", with
            // dots between the buttons.
            PieceType.entries.forEachIndexed { i, type ->
                if (i > 0) Label(" · ", color = Rk.c.inkDim)
                // A type is dropped only while another stays selected, so the set of piece types
                // is never empty; tapping the last selected type leaves it selected.
                RetroButton(
                    "${type.name.lowercase()}s",
                    { types.value = if (type in types.value && types.value.size > 1) types.value - type else types.value + type },
                    selected = type in types.value,
                )
            }
        }
    }
}

/**
 * Grades the first answer to a question: the verdict shows, the review is recorded and counted
 * in the session score, and after a pause (longer after a miss) the next question comes, with
 * this item among the recent ones. Later answers to the same question are ignored.
 */
private fun answer(
    bld: BldModel, item: String, recent: SnapshotStateList<String>, scope: CoroutineScope,
    verdict: MutableState<Boolean?>, started: MutableLongState, setup: BldSetup, tracer: Tracer,
    types: MutableState<Set<PieceType>>, find: MutableState<Boolean>, q: MutableState<TargetsQuestion>,
    right: Boolean,
) {
    // A verdict that is already set means this question was answered. Further taps or letters
    // before the next question arrives do nothing.
    if (verdict.value != null) return
    verdict.value = right
    // The elapsed time runs from the question's start stamp to this answer, in monoMillis units.
    bld.record(item, right, monoMillis() - started.longValue)
    // record stores the item's result and time, and tally adds the result to the session score.
    bld.tally(right)
    // The next question is set in the launched coroutine, so the verdict stays visible during the
    // pause. If the scope is cancelled first, no question follows.
    scope.launch {
        delay(if (right) 600L else 1_800L)
        // The item is added before the new question is drawn, so it is among the recent items that
        // question avoids.
        recent.add(item)
        // types.value is read when the pause ends, so a type toggled during the pause already
        // applies.
        q.value = newTargetsQuestion(setup, tracer, types.value, recent)
    }
}
