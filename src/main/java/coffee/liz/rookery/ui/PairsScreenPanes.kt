/*
 * Fills a two-pane screen. The main pane has a two-letter search field, the count of assigned
 * pairs and the pair grid. The side pane shows the card for shown. The caller owns the query and
 * selection state and passes shown separately from selectedState, so the caller decides what the
 * card shows. A grid tap writes the selection, then clears the query and the image search.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ════════════════════════════════════════════════════════════════════════
//  Screen: Pairs — grid of all 552 pairs + search, drill-down card
// ════════════════════════════════════════════════════════════════════════

/** Main pane: pair search field, assigned-pair count and the pair grid; side pane: the selected pair's card. */
@Composable
fun PaneScope.pairsScreenPanes(
    m: AppModel,
    shown: String?,
    focus: FocusRequester,
    queryState: MutableState<String>,
    selectedState: MutableState<String?>,
) {
    // main() and side() come from PaneScope and place the two columns in the pane layout.
    Column(Modifier.main()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Read inside the row, so typing recomposes only this row.
            val query = queryState.value
            Label("pair: ")
            // Edits are cut to two characters, so a pasted "ABC" keeps only "AB"; the field never
            // holds more than one pair.
            RetroField(
                query,
                { queryState.value = it.take(2) },
                Modifier.width(72.dp).focusRequester(focus),
                placeholder = "AB",
                style = Rk.t.mono.copy(fontSize = 22.sp),
                description = "type a letter pair",
            )
            // Only pairs with a primary count as assigned; the 552 after it is a fixed total.
            val count = m.derived.pairs.values.count { it.primary != null }
            // For example, 40 pairs with a primary shows "   40 / 552".
            Label("   $count / 552", color = Rk.c.inkDim, style = Rk.t.label)
        }
        Gap(6.dp)
        // The grid gets the same derived map that the count and the card read.
        val pairs = m.derived.pairs
        // Choosing a cell selects it, empties the query and clears any image search in one step.
        PairGrid(pairs, shown, {
            selectedState.value = it
            queryState.value = ""
            m.clearImageSearch()
        })
    }
    // The side pane is 400dp wide and scrolls on its own, so a long card never scrolls the grid.
    Column(Modifier.side(400.dp).sideScroll()) {
        // The map lookup can be null for a shown pair without an entry; PairCard gets that null as
        // is.
        if (shown != null) PairCard(m, shown, m.derived.pairs[shown]) else Label("no pair selected", color = Rk.c.inkDim)
    }
}
