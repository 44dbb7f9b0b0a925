/*
 * Draws the selected solve's formatted time, scramble, optional comment, penalty tabs, and replay
 * and delete buttons, with every change sent to the model by solve id. DisplayMode gathers the
 * session stats, the live cube and the 3x3 palette, and passes them to its four-argument overload.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatSolve
import coffee.liz.rookery.puzzle.Puzzles
import kotlin.math.max
import kotlin.math.min

/**
 * with(col) runs the body in the given ColumnScope, which is the same as using it as a receiver.
 */
@Composable
internal fun selectedSolveBoxContent(s: Solve, m: AppModel, col: ColumnScope) { with(col) {
    // The 28sp line is the solve's main figure, with the scramble below it in smaller, dimmer
    // text.
    Label(formatSolve(s), style = Rk.t.mono.copy(fontSize = 28.sp))
    Label(s.scramble, color = Rk.c.inkDim, style = Rk.t.mono.copy(fontSize = 12.sp))
    // The comment is shown in curly quotes, and an empty comment draws nothing.
    if (s.comment.isNotEmpty()) Label("\u201C${s.comment}\u201D")
    // Changes go through the solve id.
    Tabs(listOf(Penalty.NONE, Penalty.PLUS2, Penalty.DNF), s.penalty, { p ->
        when (p) { Penalty.NONE -> "ok"; Penalty.PLUS2 -> "+2"; Penalty.DNF -> "dnf" }
    }, { p -> m.setPenalty(s.id, p) })
    // Top alignment keeps the separator level with the buttons.
    Row(verticalAlignment = Alignment.Top) {
        // Replay is offered only for 3x3 solves that have recorded moves. The separator goes with
        // it, so "delete" stands alone otherwise.
        if (s.moves != null && s.event.puzzle == Puzzle.CUBE3) {
            // The move count is the number of space-separated tokens.
            val n = s.moves.split(' ').size
            // For example, moves "R U R'" gives "replay (3 moves)".
            RetroButton("replay ($n moves)", { m.startReplay(s) })
            Label(" · ", Modifier.padding(vertical = 4.dp), color = Rk.c.inkDim)
        }
        // Delete runs right away by id, with no confirmation step.
        RetroButton("delete", { m.deleteSolve(s.id) })
    }
} }

@Composable
internal fun DisplayMode(m: AppModel) {
    val ss = m.derived.sessionStats
    // Can be null, and it is passed on unchanged for the overload to handle.
    val cube = liveCubeState(m)
    // Remembered so the palette is converted once, not on every recomposition.
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }

    // Calls the overload with the same name, which is told apart by its parameter list.
    DisplayMode(m, cube, colors, ss)
}
