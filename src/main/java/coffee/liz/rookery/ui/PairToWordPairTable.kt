/*
 * Draws one pair's card as two stacked sections inside the caller's column. The top section shows
 * the letters in large type. When where places the pair on the cube, it also shows a solved cube
 * with the two stickers marked 1 and 2, an arrow from the first to the second, and their sticker
 * names. where holds a piece type and two sticker indices: Cube3.slotOf turns each index into a
 * slot, and cubeMapping turns each slot into the sticker id that PuzzleView marks. The lower
 * section takes the leftover height and, after the reveal, shows the image, the primary word, the
 * other words, the note and the miss line, with miss switching the colours and strikethrough.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.PuzzleState

// Table content for one pair: the pair and where it sits on the cube on top,
// and, once revealed, its word, other words, note and the miss marker below.
@Composable
internal fun ColumnScope.pairToWordPairTable(
    pair: String,
    where: Triple<PieceType, Int, Int>?,
    solvedCube: PuzzleState,
    cubeColors: List<Color>,
    cubeMapping: CubeMapping,
    lp: LetterPair?,
    m: AppModel,
    miss: Boolean,
    narrow: Boolean,
    i: Int,
    revealedAfter: MutableState<*>,
) {
    // This section has no weight, so it takes only the height its content needs.
    Column(
        Modifier.fillMaxWidth().edge(Rk.c, true).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicText(
            pair,
            style = Rk.t.mono.copy(color = Rk.c.ink, fontSize = 64.sp, fontWeight = FontWeight.Bold),
        )
        // A null where means the pair has no place on the cube, and the fallback label at the else
        // branch shows instead.
        if (where != null) {
            val (type, a, b) = where
            // Sticker a is slot 0 and sticker b is slot 1. That order decides which sticker is
            // labelled "1" and which "2", and the order of the highlight pair.
            val slots = listOf(Cube3.slotOf(type, a), Cube3.slotOf(type, b))
            // Keyed on pair and where, so the camera is recomputed only when the shown pair
            // changes and is reused across other recompositions.
            val camera = remember(pair, where) {
                // bestView picks a viewpoint that covers both slots, and cornerView turns it into
                // the two values Camera takes.
                val (y, p) = cornerView(Cube3.bestView(slots))
                Camera(y, p)
            }
            // The solved state is always drawn, so the marks show where the stickers sit on a
            // solved cube, not on any scramble.
            PuzzleView(
                solvedCube,
                cubeColors,
                Modifier.size(180.dp),
                camera,
                description = "$pair on the cube; drag to spin",
                draggable = true,
                marks = mapOf(
                    cubeMapping.stickerOfSlot(slots[0]) to "1",
                    cubeMapping.stickerOfSlot(slots[1]) to "2",
                ),
                arrow = cubeMapping.stickerOfSlot(slots[0]) to cubeMapping.stickerOfSlot(slots[1]),
            )
            // Every piece type other than CORNER is labelled "edges".
            Label(
                "${if (type == PieceType.CORNER) "corners" else "edges"}: " +
                    "${Cube3.stickerName(type, a)} \u2192 ${Cube3.stickerName(type, b)}",
                color = Rk.c.inkDim,
                style = Rk.t.label,
            )
        } else {
            Label("not a possible pair with your buffers", color = Rk.c.inkDim, style = Rk.t.label)
        }
    }
    // weight(1f) is why this function extends ColumnScope: this section fills whatever height the
    // top section leaves in the table.
    Column(
        Modifier.fillMaxWidth().weight(1f).edge(Rk.c, true).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shown only when revealedAfter holds a value and a letter pair exists. Otherwise this
        // column stays empty but still takes the remaining weight.
        if (revealedAfter.value != null && lp != null) {
            // pairImage can return null, for example when the pair has no image, and the spacer
            // branch then keeps the layout.
            val img = pairImage(m, lp.image)
            if (img != null) {
                // The primary word doubles as the image's content description, and it can be null.
                Image(img, lp.primary, Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit)
            } else {
                // Takes the image's weight, so the word sits in the same place with or without an
                // image.
                Spacer(Modifier.weight(1f))
            }
            // A null primary renders as empty text.
            BasicText(
                lp.primary ?: "",
                style = Rk.t.h1.copy(
                    color = if (miss) Rk.c.bad else Rk.c.ink,
                    fontSize = 28.sp,
                    textDecoration = if (miss) TextDecoration.LineThrough else null,
                    textAlign = TextAlign.Center,
                ),
            )
            // The primary word is removed so it isn't listed twice. If primary is null, every word
            // is listed; with words {b, a, c} and primary a, the line reads "b, c".
            val others = lp.words - setOfNotNull(lp.primary)
            // The list is skipped when the primary was the only word, so no empty label is drawn.
            if (others.isNotEmpty()) {
                // Sorted alphabetically, independent of the order of the words set.
                Label(others.sorted().joinToString(", "), color = Rk.c.inkDim, style = Rk.t.label)
            }
            // A null note shows nothing; the note is drawn in italics to set it apart from the
            // word list.
            lp.note?.let {
                Label(it, color = Rk.c.inkDim, style = Rk.t.label.copy(fontStyle = FontStyle.Italic))
            }
            // i is zero-based, so the first pair shows "1: mark missed".
            Label(
                if (miss) "missed" else if (narrow) "tap: mark missed" else "${i + 1}: mark missed",
                color = if (miss) Rk.c.bad else Rk.c.inkDim,
                style = Rk.t.label,
            )
        }
    }
}
