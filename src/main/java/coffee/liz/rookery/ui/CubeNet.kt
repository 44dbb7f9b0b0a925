package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.puzzle.Puzzles

/**
 * A 3×3 cube, drawn as its net in a fixed 12×9 grid of cells.
 *
 * Each sticker may show a label: its entry in [marks] if it has one, otherwise
 * whatever [text] returns for it (nothing by default).
 */
@Composable
fun CubeNet(
    colors: IntArray,
    cell: Dp,
    modifier: Modifier = Modifier,
    text: (Int) -> String? = { null },
    /** Stickers to mark, with the label shown on each. */
    marks: Map<Int, String> = emptyMap(),
    /** Draws the unmarked stickers faint so the marked ones stand out. */
    dim: Boolean = false,
    /** A sticker the user has picked — marked as the entries of [marks] are. */
    selected: Int? = null,
    /** What a sticker is, in words, for accessibility services. */
    describe: (Int) -> String? = { null },
    /** Handed a sticker id when it is touched. Null makes the net inert. */
    onPick: ((Int) -> Unit)? = null,
) {
    /** Loaded once, from the 3×3 cube's colours. */
    val palette = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    /** Net cell (column, row) of U, R, F, D, L, B, in slot order. */
    val at = listOf(1 to 0, 2 to 1, 1 to 1, 1 to 2, 0 to 1, 3 to 1)

    // Letter size, converted once for the whole net.
    val fontSize = with(LocalDensity.current) { (cell * 0.56f).toSp() }

    Column(modifier) {
        // Nine rows and twelve columns fit the net three faces tall and four faces wide.
        repeat(9) { row ->
            Row {
                // Each cell's face comes from its 3×3 block, and its slot is face index × 9 + row
                // within face × 3 + column within face; column 4, row 4 falls in F (index 2),
                // giving 2 × 9 + 1 × 3 + 1 = 22.
                repeat(12) { col ->
                    val slot = at.indexOfFirst { (c, r) -> c == col / 3 && r == row / 3 }
                        .takeIf { it >= 0 }
                        ?.let { it * 9 + row % 3 * 3 + col % 3 }
                    if (slot == null) {
                        // A spacer the same size keeps every row 12 cells wide so the faces line
                        // up in columns.
                        Spacer(Modifier.size(cell))       // no face here
                    } else {
                        val marked = slot in marks || slot == selected
                        // colors must hold an entry for every slot 0–53, each a valid palette
                        // index, or this lookup throws.
                        val color = palette[colors[slot]]
                        // The dark background between the two paddings draws a thin border around
                        // each sticker.
                        Box(
                            Modifier.size(cell).padding(.5.dp).background(Color(0xFF14181C))
                                .padding(1.dp).background(if (dim && !marked) color.copy(alpha = .42f) else color)
                                .then(if (marked) Modifier.outline(Color(0xFFFF69B4), 2.dp) else Modifier)
                                .then(onPick?.let { Modifier.clickable { it(slot) } } ?: Modifier)
                                // Spoken description, when the caller supplies one.
                                .semantics { describe(slot)?.let { contentDescription = it } },
                            contentAlignment = Alignment.Center,
                        ) {
                            (marks[slot] ?: text(slot))?.let {
                                // A selected sticker gets the outline but not bold; only entries
                                // of marks are bold.
                                BasicText(it, style = Rk.t.mono.copy(
                                    color = Color.Black.copy(alpha = if (dim && !marked) .3f else 1f),
                                    fontSize = fontSize,
                                    fontWeight = if (slot in marks) FontWeight.Bold else FontWeight.Normal,
                                ))
                            }
                        }
                    }
                }
            }
        }
    }
}
