/*
 * Runs the word-to-pair drill. A letter pair's word and picture are shown, and the user types the
 * two letters of that pair. Only pairs with a primary word take part, and their sorted keys are
 * handed to bld.pick with a "w2p:" prefix to choose each card. The composable holds the shared
 * state: current card, typed text, start time, verdict and the list of answered keys. It passes
 * these to wordToPairAnswer, which grades the answer, records it and later moves current on. A new
 * current, or a longer recent list, resets the typed text, timer and verdict.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.srs.Grade

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun WordToPair(m: AppModel) {
    val bld = m.bld
    // Pairs without a primary word would have no prompt to show, so they are left out.
    val pairs = m.derived.pairs.filterValues { it.primary != null }
    // Sorting gives pick the same key order each time. The list is rebuilt only when the set of
    // keys changes.
    val keys = remember(pairs.keys) { pairs.keys.sorted() }
    // The return comes before every remember below, so an empty deck creates no drill state.
    if (keys.isEmpty()) {
        Label("no letter pairs yet"); return
    }
    // Work launched in this scope, such as the delayed move to the next card, is cancelled when
    // WordToPair leaves the composition.
    val scope = rememberCoroutineScope()
    // Keys already answered, passed to pick. Within these files it is only appended to. Its size
    // also serves as an answer counter for the state keyed below.
    val recent = remember { mutableStateListOf<String>() }
    // scheduler keys for this mode carry the "w2p:" prefix
    val currentState = remember {
        // The non-null assertion relies on keys being non-empty, which the early return above
        // guarantees.
        mutableStateOf(bld.pick(keys.map { "w2p:$it" }, emptyList())!!.removePrefix("w2p:"))
    }
    val current by currentState
    // These three values are keyed on current and on how many cards were answered, so a new card
    // starts with an empty field, a fresh timer and no verdict, even when it is the same pair.
    var typed by remember(current, recent.size) { mutableStateOf("") }
    val started = remember(current, recent.size) { mutableLongStateOf(monoMillis()) }
    val verdictState = remember(current, recent.size) { mutableStateOf<Pair<Boolean, Grade>?>(null) }
    val verdict by verdictState
    // If current has no entry in pairs, word is empty and no note shows.
    val lp = pairs[current]
    val word = lp?.primary ?: ""
    val img = pairImage(m, lp?.image)

    // A null answer (Tab) is always graded wrong.
    fun answer(clean: String?) {
        // All the state holders are passed so that the grader can set the verdict now and change
        // the card later.
        wordToPairAnswer(pairs, word, bld, scope, verdictState, currentState, started, recent, keys, clean)
    }

    val focus = remember { FocusRequester() }
    // The requestFocus call can throw if the requester is not attached yet; that failure is
    // ignored.
    LaunchedEffect(current) { runCatching { focus.requestFocus() } }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = 6.dp), contentAlignment = Alignment.Center) {
            // With no picture the box stays empty but still takes its weighted space, so the word
            // stays low on the screen.
            if (img != null) Image(img, word, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // Drawn at 44 sp, in place of the h1 style's own size.
        BasicText(word, style = Rk.t.h1.copy(color = Rk.c.ink, fontSize = 44.sp, textAlign = TextAlign.Center))
        lp?.note?.let {
            Label(it, color = Rk.c.inkDim, style = Rk.t.body.copy(fontStyle = FontStyle.Italic))
        }
        Gap()
        RetroField(typed,
            { v ->
                val clean = v.uppercase().filter { ch -> ch in LETTERS }.take(2)
                typed = clean
                // Input is reduced to letters A–X, at most two, and the answer is submitted on the
                // second letter, so typing "ab" grades "AB" immediately.
                if (clean.length == 2) answer(clean)
            },
            Modifier.width(110.dp).focusRequester(focus).onPreviewKeyEvent {
                // Tab gives up on the card. The event is consumed so focus stays in the field.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Tab) { answer(null); true } else false
            },
            style = Rk.t.mono.copy(fontSize = 40.sp, textAlign = TextAlign.Center),
            description = "pair for $word")
        // The fixed height keeps the space reserved whether or not a verdict shows.
        Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
            // A local copy is needed because a delegated property cannot be smart-cast to
            // non-null.
            val v = verdict
            if (v != null) {
                // Shows the expected pair after grading. The polite live region makes screen
                // readers announce it.
                Label(current,
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    if (v.first) Rk.c.good else Rk.c.bad,
                    Rk.t.heading.copy(fontSize = 20.sp))
            }
        }
    }
}
