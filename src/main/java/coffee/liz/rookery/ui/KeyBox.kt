/*
 * Provides a focusable box that passes key-down events to a callback, and a search that places a
 * letter pair onto two cube pieces. KeyBox asks for focus whenever its key argument changes, and
 * the callback's return decides whether a key is consumed. pairOnCube reads the letter scheme and
 * buffers from a BldSetup.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import kotlin.random.Random
import kotlin.Triple

/**
 * A box that gives keyboard focus to itself and forwards key presses.
 *
 * Focus is requested whenever [key] changes; a rejected request is absorbed by
 * [runCatching].
 */
@Composable
internal fun KeyBox(
    key: Any?,
    onKey: (Key) -> Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered so every recomposition reuses the requester bound by focusRequester.
    val focus = remember { FocusRequester() }

    // Focus is asked for on first composition and again only when key changes.
    LaunchedEffect(key) { runCatching { focus.requestFocus() } }

    // The caller's modifier goes first, then the focus binding, so the preview handler sees keys
    // before the content does.
    Box(
        modifier
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                // Only key-down events are forwarded; all others pass through.
                if (event.type == KeyEventType.KeyDown) onKey(event.key) else false
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Tries piece types in random order and returns the first on which both letters of
 * [pair] map to positions of distinct pieces, neither of them the buffer; null if none.
 */
internal fun pairOnCube(setup: BldSetup, pair: String, random: Random): Triple<PieceType, Int, Int>? {
    // Shuffling keeps a pair valid on several types from always landing on the same one; a seeded
    // random gives a repeatable choice.
    for (type in PieceType.entries.shuffled(random)) {
        // The pair must hold at least two characters. A letter with no position on this type skips
        // the type.
        val a = setup.scheme.position(type, pair[0]) ?: continue
        // A letter with no position for this type moves on to the next type.
        val b = setup.scheme.position(type, pair[1]) ?: continue
        // The buffer is compared as a piece, so any of its stickers counts as the buffer.
        val buffer = Cube3.pieceId(type, setup.buffer(type))
        // Positions are compared by piece id, so two stickers of one piece count as the same piece
        // and the pair is rejected for this type.
        if (Cube3.pieceId(type, a) != buffer && Cube3.pieceId(type, b) != buffer &&
            Cube3.pieceId(type, a) != Cube3.pieceId(type, b)
        ) return Triple(type, a, b)
    }
    // Reached when no type fits, for instance when the pair's letters are missing on every type.
    return null
}
