/*
 * Holds two panel bodies. ReplayBoxContent draws the replayed solve with its animation, its
 * position and time, how it ended, and replay and close buttons. SelectedSolveBox looks up the
 * selected solve by id and hands it to selectedSolveBoxContent inside a group box.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.Puzzles

@Composable
fun ColumnScope.ReplayBoxContent(replay: Replay, camera: Camera, model: AppModel) {
    // The snapshot and anim come from the replay, so the view follows every step the replay takes.
    val solveSnapshot = replay.state
    // The palette is remembered without a key and always uses the 3x3 colours, the only puzzle for
    // which replay is offered.
    PuzzleView(
        state = solveSnapshot,
        faceColors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } },
        modifier = Modifier.fillMaxWidth().height(230.dp),
        camera = camera,
        anim = replay.anim,
        description = "solve replay, drag to spin",
        draggable = true,
    )
    // Reads as position over total, then the elapsed time, for example "12/40".
    Label(replay.index.toString() + "/" + replay.total.toString() + "  " + formatTime(replay.elapsedMs), style = Rk.t.mono)
    // endedSolved is a nullable Boolean; null shows no status label at all.
    when (replay.endedSolved) {
        true -> Label("solved", color = Rk.c.good)
        false -> Label("not solved", color = Rk.c.bad)
        null -> {}
    }
    // Top alignment keeps the buttons level with the separator label.
    Row(verticalAlignment = Alignment.Top) {
        // The replay button appears only while the replayed solve is still in the session list;
        // close is always shown.
        val sv = model.derived.sessionSolves.firstOrNull { it.id == replay.solveId }
        // Looked up by id in the current session, so a solve deleted during its replay hides the
        // replay button.
        if (sv != null) {
            // Keyed on both model and sv so the click handler follows the solve currently shown.
            RetroButton("replay", onClick = remember(model, sv) { { model.startReplay(sv) } })
            Label(" \u00b7 ", color = Rk.c.inkDim, modifier = Modifier.padding(vertical = 4.dp))
        }
        // Keyed on model only, since stopping needs nothing from the solve.
        RetroButton("close", onClick = remember(model) { { model.stopReplay() } })
    }
}
/**
 * Reads selectedSolveId and sessionSolves, so a change to either recomposes the box.
 */
@Composable
internal fun SelectedSolveBox(model: AppModel) {
    // Draws nothing when the selected id matches no solve in the current session, such as after
    // that solve is deleted.
    val s = model.derived.sessionSolves.firstOrNull { it.id == model.selectedSolveId } ?: return
    // The group box's column scope is passed on as this, so the content can use column modifiers.
    GroupBox("solve") {
        selectedSolveBoxContent(s, model, this)
    }
}
