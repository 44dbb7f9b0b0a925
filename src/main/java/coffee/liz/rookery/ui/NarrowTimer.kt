/*
 * Lays out the narrow-window timer screen as a header row over one content pane. The header holds
 * a session button and a one-line summary of AO5, AO12 and the solve count taken from the model's
 * derived session stats. The local choosing flag is flipped by the session button and cleared by
 * SessionBox's callback. While it is set, the session picker takes the place of the pane.
 * Otherwise m.timerPane chooses the solves list, the stats column or the timer.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.stats.StatKind

/** Narrow-window timer layout. */
@Composable
internal fun NarrowTimer(m: AppModel) {
  // The pane below the header flips between timer / solves / stats.
  var choosing by remember { mutableStateOf(false) }
  // Read once, so the AO5 and AO12 values and the count in the header all come from the same
  // value.
  val ss = m.derived.sessionStats
  Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A second click closes the picker without choosing.
      RetroButton(
        text = m.derived.session?.name ?: "session",
        onClick = { choosing = !choosing },
        selected = choosing, description = "choose session",
        style = Rk.t.label,
      )
      // Pushes the stats label to the right edge, after the session button.
      Spacer(Modifier.weight(1f))
      // The session stats line: AO5, AO12 and the solve count.
      val parts = listOf(StatKind.AO5, StatKind.AO12).mapNotNull { k ->
        ss.line(k)?.let { "${k.label} ${formatTime(it.current, true)}" }
      }
      // The count is always appended, but a stat whose line is null is dropped, so with both
      // missing the label shows the count alone.
      val s = (parts + ss.count.toString()).joinToString("  ")
      // One line only, so with both averages and the count present the three parts, joined by two
      // spaces, never wrap into a second header row.
      Label(s, color = Rk.c.inkDim, style = Rk.t.mono.copy(fontSize = 12.sp), maxLines = 1)
    }
    // choosing is remembered local state, so it starts false again whenever NarrowTimer re-enters
    // composition.
    if (choosing) {
      // Picking a session replaces the pane below.
      SessionBox(m) { choosing = false }
      // Ends only this Column's content, so the header row stays visible while the session picker
      // replaces the pane.
      return@Column
    }
    // Any value other than "solves" or "stats" falls through to the timer pane.
    when (m.timerPane) {
      "solves" -> {
        // The solve list, with the selected solve below it.
        SolveTable(m, Modifier.weight(1f))
        // SelectedSolveBox has no weight, so it takes its natural height and the table gets all
        // the space left over.
        SelectedSolveBox(m)
      }
      "stats" -> {
        // Stats, the live cube and the preview scroll together.
        Column(
          Modifier.weight(1f).verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Weight plus verticalScroll on this inner Column limits scrolling to the pane, so the
          // header row stays fixed above it.
          StatsBox(m)
          LiveCube(m)
          PreviewBox(m)
        }
      }
      else -> {
        // Scramble, timer, and the last solve line, which scrolls
        // horizontally when too wide.
        ScrambleBox(m)
        // The timer takes all height left after the scramble and last-solve line.
        TimerDevice(m, Modifier.weight(1f).fillMaxWidth())
        Row(Modifier.horizontalScroll(rememberScrollState())) {
          LastSolveLine(m)
        }
      }
    }
  }
}
