package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.timer.TimerMachine

// Lays out the timer screen and starts the frame loop while the timer is running.
@Composable
fun TimerScreen(m: AppModel) {
    val s = m.timer
    // Any state other than Idle and Stopped counts as running, so every in-between state gets
    // frame ticks too.
    val running = s !is TimerMachine.State.Idle && s !is TimerMachine.State.Stopped
    // Frame loop only while the timer is ticking.
    LaunchedEffect(running) {
        // The captured running never changes inside one launch. A change of key cancels this loop,
        // and a false key exits at once. Since the effect sits before the early returns, display
        // mode and the narrow layout also get one m.frame() per frame.
        while (running) withFrameMillis { m.frame() }
    }
    // Display mode and narrow screens use their own layouts.
    if (m.displayMode) { DisplayMode(m); return }
    if (LocalNarrow.current) { NarrowTimer(m); return }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Left rail: session box and solve table.
        Column(
            Modifier.width(280.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SessionBox(m)
            // Weight gives the table all rail height left under SessionBox.
            SolveTable(m, Modifier.weight(1f))
        }
        // Center: scramble, the timer device, last-solve line.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ScrambleBox(m)
            // Weight lets the device take the height between the scramble and last-solve line.
            TimerDevice(m, Modifier.weight(1f).fillMaxWidth())
            LastSolveLine(m)
        }
        // Right rail: stats, live cube, preview, selected solve.
        Column(
            Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            StatsBox(m)
            LiveCube(m)
            PreviewBox(m)
            SelectedSolveBox(m)
        }
    }
}
