/*
 * Shows a tab row for picking a BldMode, then fills the remaining height with that mode's panel.
 * The selection lives in m.bldMode, so the tab callback writes it back and the when below follows
 * the new value.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Mode tabs with the session score, then the panel for the selected mode.
@Composable fun BldScreen(m: AppModel) {
    val mode = m.bldMode
    Column(Modifier.fillMaxSize()) {
        val narrow = LocalNarrow.current
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On narrow layouts, tabs use the short text and the label style; otherwise null is
            // passed as the style.
            Tabs(BldMode.entries, mode, { if (narrow) it.short else it.label }, { m.bldMode = it },
                Modifier.weight(1f),
                style = if (narrow) Rk.t.label else null)
            val b = m.bld
            // The score is hidden on narrow layouts and until an attempt exists, so 3 right of 5
            // shows "3/5".
            if (!narrow && b.sessionTotal > 0)
                Label("${b.sessionRight}/${b.sessionTotal}",
                    style = Rk.t.mono, color = Rk.c.inkDim)
        }
        Gap(6.dp)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The when covers every BldMode entry, so a new entry needs a branch here.
            when (mode) {
                BldMode.P2W -> PairToWord(m)
                BldMode.W2P -> WordToPair(m)
                BldMode.TARGETS -> Targets(m)
                BldMode.MEMO -> MemoTrainer(m)
                BldMode.PAIRS -> PairsScreen(m)
            }
        }
    }
}
