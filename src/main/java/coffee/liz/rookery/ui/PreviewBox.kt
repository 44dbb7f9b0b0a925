/*
 * Provides two panels. LiveCube shows the live cube state and draws nothing when there is none.
 * PreviewBox shows the replay panel while a replay runs. Otherwise it shows the scramble preview,
 * which is a 3D view, an SVG drawing, or both, depending on which the model has.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.puzzle.Puzzles

@Composable
internal fun LiveCube(m: AppModel) {
    // liveCubeState returns null when there is no live cube, and the box is then not drawn at all.
    val st = liveCubeState(m) ?: return
    // Built once and always uses the 3x3 cube palette, whatever event is selected.
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    GroupBox("cube") {
        PuzzleView(
            state = st,
            faceColors = colors,
            modifier = Modifier.fillMaxWidth().height(200.dp),
            description = "your cube, live; drag to spin",
            draggable = true,
        )
    }
}

@Composable
internal fun PreviewBox(m: AppModel) {
    // Read once, so the null check and the call below see the same replay.
    val replay = m.replay
    // An active replay takes the place of the scramble preview entirely.
    if (replay != null) {
        ReplayBox(m, replay)
        return
    }
    // Either of these can be null on its own, and the rest of the function handles each mix.
    val st = m.previewState
    val svg = m.previewSvg
    val density = LocalDensity.current
    // Rebuilt only when the SVG text or screen density changes; a null SVG gives a null painter,
    // so no drawing is shown.
    val painter = remember(svg, density) { svg?.let { svgPainter(it, density) } }
    // With neither a 3D state nor a drawing, the box is omitted.
    if (st == null && painter == null) return
    GroupBox("scramble") {
        // Keyed on the event, so switching to another puzzle recomputes its face palette.
        val colors = remember(m.event) { Puzzles.colors(m.event.puzzle).map { rgb(it) } }
        if (st != null) {
            PuzzleView(
                state = st,
                faceColors = colors,
                modifier = Modifier.fillMaxWidth().height(190.dp),
                description = "3D scramble preview, drag to spin",
                draggable = true,
            )
        }
        if (painter != null) {
            // The drawing is 120dp tall beside the 3D view and 170dp when shown alone.
            Image(
                painter = painter,
                contentDescription = "scramble drawing for ${m.event.title}",
                modifier = Modifier.fillMaxWidth().height(if (st != null) 120.dp else 170.dp),
            )
        }
    }
}

/** Replay panel; the camera resets whenever a different solve is replayed. */
@Composable
private fun ReplayBox(
    m: AppModel,
    r: Replay,
) {
    // Keyed on solveId, so starting the same solve again keeps the current camera angle.
    val camera = remember(r.solveId) { Camera() }
    GroupBox("replay") { ReplayBoxContent(r, camera, m) }
}
