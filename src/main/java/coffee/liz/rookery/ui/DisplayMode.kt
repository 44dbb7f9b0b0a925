/*
 * Lays out a full-screen timing view whose arrangement follows the screen's shape.
 * BoxWithConstraints supplies the size inside the padding: landscape puts the live cube beside the
 * timer, and portrait puts it below. The scramble autosizes at the top and a one-line stats row
 * with an exit button sits at the bottom, so the timer gets whatever height those two leave. A
 * null cube hides the cube view.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.stats.StatKind
import coffee.liz.rookery.stats.StatSummary

// Full-screen display mode: scramble on top, the timer and the live cube view,
// then a stats line with an exit button.
@Composable
fun DisplayMode(m: AppModel, cube: PuzzleState?, colors: List<Color>, ss: StatSummary) {
    // maxWidth and maxHeight below are measured inside the 8dp padding.
    BoxWithConstraints(Modifier.fillMaxSize().background(Rk.c.panel).padding(8.dp)) {
        // A square screen counts as portrait.
        val landscape = maxWidth > maxHeight
        // Used only in landscape. For example, 800dp of width inside the padding gives a 192dp
        // cube column.
        val cubeW = maxWidth * 0.24f
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank scramble becomes a single space, so BasicText always gets non-empty text to
            // autosize.
            val scr = m.scramble.ifEmpty { " " }
            // In landscape the scramble is forced onto one unwrapped line; in portrait it may take
            // two. Either way the font shrinks from 26sp down to 9sp to fit.
            BasicText(
                text = scr, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                style = Rk.t.mono.copy(color = Rk.c.ink, textAlign = TextAlign.Center),
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 26.sp),
                softWrap = !landscape, maxLines = if (landscape) 1 else 2,
            )
            if (landscape) {
                // The weight hands the timer row whatever height the scramble and stats line leave
                // over.
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // The timer takes the row's remaining width; with no cube it takes the whole
                    // row.
                    TimerDevice(m, Modifier.weight(1f).fillMaxHeight(), true)
                    // The cube column keeps a fixed width of a quarter of the screen minus 1
                    // percent.
                    if (cube != null) PuzzleView(cube, colors, Modifier.width(cubeW).fillMaxHeight(), description = "your cube, live")
                }
            } else {
                TimerDevice(m, Modifier.weight(1f).fillMaxWidth(), true)
                // In portrait the cube sits below the timer at a fixed 170dp height.
                if (cube != null) PuzzleView(cube, colors, Modifier.fillMaxWidth().height(170.dp), description = "your cube, live")
            }
            // The line reads the event's short name, the solve count, then each average present,
            // joined by "  ·  ", and is cut to one line.
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Averages with no line are dropped, not shown as blanks.
                val stats = listOf(StatKind.AO5, StatKind.AO12, StatKind.AO100)
                    .mapNotNull { k -> ss.line(k)?.let { "${k.label} ${formatTime(it.current, true)}" } }
                // The weight lets the stats text fill the width the exit button does not need.
                Label(listOf(m.event.short.lowercase(), "${ss.count}").plus(stats).joinToString("  ·  "), Modifier.weight(1f), Rk.c.inkDim, Rk.t.mono.copy(fontSize = 14.sp), maxLines = 1)
                // Exit leaves display mode through the model; nothing is torn down here.
                RetroButton("exit", { m.changeDisplayMode(false) }, style = Rk.t.label)
            }
        }
    }
}
