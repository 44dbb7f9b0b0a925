/*
 * Draws a 12dp indicator lamp as three stacked circles, and a one-line summary of the most recent
 * solve. LastSolveLine reads the last solve and the PB list from AppModel on each composition. It
 * writes penalty changes and deletion back through setPenalty and deleteSolve, always keyed by
 * that solve's id, so the row redraws from whatever the model then returns.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.formatTime

/** A small indicator lamp — bright when [lit]. */
@Composable
internal fun Lamp(color: Color, lit: Boolean) {
    // The glow radius is 0.75 of the smaller side, wider than the half-size lamp, so it draws past
    // the 12dp bounds.
    Canvas(Modifier.size(12.dp)) {
        // Glow behind the lamp when lit.
        if (lit) drawCircle(color.copy(alpha = 0.35f), size.minDimension * 0.75f)
        // When unlit, each colour channel is cut to a quarter and alpha is kept.
        drawCircle(
            if (lit) color else Color(color.red * 0.25f, color.green * 0.25f, color.blue * 0.25f),
            size.minDimension / 2,
        )
        // A small highlight dot up and to the left of centre. Its radius and its offset along each
        // axis are 0.14 of the size, so on a 12dp lamp it sits about 1.7dp left and 1.7dp up. Its
        // alpha drops from 0.6 to 0.12 when unlit.
        drawCircle(
            Color.White.copy(alpha = if (lit) 0.6f else 0.12f),
            size.minDimension * 0.14f,
            center = Offset(center.x - size.width * 0.14f, center.y - size.height * 0.14f),
        )
    }
}

@Composable
internal fun LastSolveLine(model: AppModel) {
    // With no last solve, nothing is drawn, not even an empty row.
    val last = model.lastSolve() ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("last: ", color = Rk.c.inkDim)
        // The selected tab comes from the stored penalty, not from local state, so it shows
        // whatever setPenalty stored for this solve's id.
        Tabs(
            items = listOf(Penalty.NONE, Penalty.PLUS2, Penalty.DNF),
            selected = last.penalty,
            label = { if (it == Penalty.DNF) "dnf" else if (it == Penalty.PLUS2) "+2" else "ok" },
            onSelect = { model.setPenalty(last.id, it) },
        )
        Label("  ·  ", color = Rk.c.inkDim)
        // Deletes by id, so the button acts on the solve this row was drawn from.
        RetroButton("delete", onClick = { model.deleteSolve(last.id) }, description = "delete last solve")
        // The memo / exec split of the last solve, when a memo time was recorded.
        last.memoMs?.let { memo ->
            if (!(last.penalty == Penalty.DNF && last.ms <= memo)) {
                // Example: ms 45000 and memo 30000 show exec 15000. The split is skipped for a DNF
                // whose ms does not exceed memo, where exec would be zero or negative.
                Label(
                    "    memo ${formatTime(memo)} + exec ${formatTime(last.ms - memo)}",
                    color = Rk.c.inkDim,
                    style = Rk.t.mono.copy(fontSize = 13.sp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Lists every PB kind, comma-separated.
        if (model.lastPbs.isNotEmpty()) {
            Label(
                "PB " + model.lastPbs.joinToString(", ") { it.kind.label },
                color = Rk.c.accent,
                style = Rk.t.heading,
            )
        }
    }
}
