/*
 * Shows two import buttons that hand off to the model and, below them, the model's import log with
 * each line colored by what it contains.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ══════════════════════════════════════════════════════════════════════════════
// IMPORT
// ══════════════════════════════════════════════════════════════════════════════
@Composable
fun ImportScreen(m: AppModel) {
    // The column scrolls so that a long log stays reachable, and its width is capped at 760 dp.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).widthIn(max = 760.dp)) {
        Heading("import")
        Row(verticalAlignment = Alignment.CenterVertically) { RetroButton("csTimer (.txt)", { m.importCsTimer() }) }
        Row(verticalAlignment = Alignment.CenterVertically) { RetroButton("Letter Pair Gym (.zip)", { m.importLetterPairGym() }) }
        // The divider and log appear only once the log has at least one line.
        if (m.importLog.isNotEmpty()) {
            Hr()
            m.importLog.forEach { line ->
                val style = Rk.T.mono.copy(fontSize = 13.sp)
                // The first matching branch wins, so "failed" outranks "warning". For example, "
                // warning: failed" is drawn in the bad color, not gold or ink.
                val color = when {
                    "failed" in line -> Rk.C.bad
                    "warning" in line -> Rk.C.gold
                    // Space-indented lines without either keyword use ink, and all other lines use
                    // the heading color.
                    line.startsWith(" ") -> Rk.C.ink
                    else -> Rk.C.heading
                }
                Label(line, color = color, style = style)
            }
        }
    }
}
