/*
 * Renders the letter-pair grid: a header row of letters, then one row per letter. Each cell shows
 * the stored primary word for one ordered pair and reports clicks through onPick. The caller owns
 * both the pair map and the selected key, and the grid itself keeps only its scroll positions.
 * Cell tint comes from the stored difficulty, with the blank diagonal and the selected cell taking
 * precedence. HamburgerButton is a separate composable that opens a one-item menu from its own
 * local open flag.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.LetterPair

/**
 * Draws three 12 by 1.5 dp white bars in a bordered 27.dp square. Tapping opens a menu whose
 * single Settings item only closes the menu again.
 */
@Composable
private fun HamburgerButton() {
    val c = Rk.c
    var open by remember { mutableStateOf(false) }
    val pressed = remember { mutableStateOf(false) }
    val baseModifier = Modifier.size(27.dp).edge(c, pressed.value)
    val finalModifier = baseModifier.semantics {
        role = Role.Button
        contentDescription = "Menu"
        // Gives accessibility services the same action as the tap handler; returning true reports
        // it as handled.
        onClick { open = true; true }
    }
    // indication = null turns off the default press effect, with a remembered interaction source
    // of its own.
    Box(
        modifier = finalModifier
            .background(c.field)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { open = true }
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row {
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                repeat(3) { Box(Modifier.size(12.dp, 1.5.dp).background(Color.White)) }
            }
         }
    }
    // The menu is only composed while open, so expanded can be fixed at true.
    if (open) {
        DropdownMenu(expanded = true, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("Settings") },
                onClick = { open = false }
            )
        }
    }
}

/**
 * onPick receives the row-then-column key of the tapped cell. The grid never changes selected
 * itself, so the highlight moves only when the caller passes a new value.
 */
@Composable
internal fun PairGrid(
    pairs: Map<String, LetterPair>,
    selected: String?,
    onPick: (String) -> Unit
) {
    val p = Rk.c

    // Static layout sizes
    val cellW = 78.dp
    // Cells have a fixed size, so a long word is cut off with an ellipsis rather than widening its
    // column.
    val cellH = 22.dp

    // Both scroll modifiers sit on one box, so the whole grid pans both ways inside a single
    // bordered frame.
    Box(
        Modifier.fillMaxSize().edge(p, false)
            .padding(3.dp)
            .verticalScroll(rememberScrollState())
            .horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            // 24 letters give a 24 by 24 grid; 24.dp plus 24 × 78.dp is 1896.dp wide, hence
            // scrolling both ways.
            Row {
                // Matches the 24.dp row-header width so the column letters line up over their
                // cells.
                Spacer(Modifier.size(24.dp, cellH))
                // Only letters in LETTERS get rows and columns, so a stored key using any other
                // character never gets a cell.
                for (c in LETTERS) {
                    Box(Modifier.size(cellW, cellH), contentAlignment = Alignment.Center) {
                        BasicText("$c", style = Rk.t.heading.copy(color = p.heading))
                    }
                }
            }

            for (a in LETTERS) {
                Row {
                    Box(Modifier.size(24.dp, cellH), contentAlignment = Alignment.Center) {
                        BasicText("$a", style = Rk.t.heading.copy(color = p.heading))
                    }
                    for (b in LETTERS) {
                        // Row letter comes first, so "AB" and "BA" are separate keys and separate
                        // cells.
                        val key = "$a$b"
                        // A pair missing from the map gives a null lp, which shows no text and no
                        // tint but can still be clicked.
                        val lp = pairs[key]
                        val sel = key == selected

                        // Diagonal cells stay blank; others are shaded by difficulty
                        val cellMod = when {
                            // Diagonal is tested before selection, so a same-letter key stays
                            // blank even when it equals selected.
                            a == b -> Modifier
                            // Other cells use an alpha of difficulty times 0.5. A difficulty of
                            // 0.4 gives 0.2, 1.0 gives 0.5, and a missing pair gives 0, so no
                            // tint.
                            sel -> Modifier
                                .background(p.select)
                            else -> Modifier.background(p.accent.copy(alpha = (( lp?.difficulty ?: 0.0) * 0.5).toFloat()))
                        }

                        // The outer 1.dp padding comes before the background, leaving a 1.dp gap
                        // around each cell's fill.
                        Box(
                            Modifier
                                .size(cellW, cellH)
                                .padding(1.dp)
                                .then(cellMod)
                                .then(if (a != b) Modifier.edge(p, true).clickable { onPick(key) } else Modifier)
                                .semantics(mergeDescendants = false) {
                                    // Reads as the key alone when there is no pair or no primary
                                    // text, otherwise as the key plus that text.
                                    contentDescription = key + (lp?.primary?.let { " $it" } ?: "")
                                }
                                .padding(horizontal = 3.dp, vertical = 0.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // Diagonal cells draw no text, and since they get no edge or clickable
                            // they cannot be picked.
                            if (a != b) {
                                val text = lp?.primary ?: ""
                                // No soft wrap, one line and an ellipsis keep every word inside
                                // the 22.dp row height.
                                BasicText(
                                    text,
                                    style = Rk.t.label.copy(
                                        color = if (sel) p.selectInk else p.ink,
                                        fontSize = 12.sp
                                    ),
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
