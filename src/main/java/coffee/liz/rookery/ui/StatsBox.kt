/*
 * Shows session and event statistics in one table and turns a connected cube's sticker stream into
 * a puzzle state. StatsBox makes one row per StatKind with the session's current and best values
 * and the event's best, followed by a summary line. liveCubeState returns null until a cube is
 * connected and streaming. Otherwise it caches the mapped state per facelet string and setup
 * rotation.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.NxnCube
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.puzzle.Puzzles
import coffee.liz.rookery.stats.StatKind

@Composable
internal fun StatsBox(m: AppModel) {
    // s covers the current session and e the whole event, so the all-time column always comes from
    // e.
    val s = m.derived.sessionStats; val e = m.derived.eventStats
    Table(Modifier.fillMaxWidth()) {
        Row {
            // The label column has weight 1 and the three value columns 1.2, the same weights the
            // cells below use.
            HeaderCell("", weight = 1f); HeaderCell("current", weight = 1.2f)
            HeaderCell("best", weight = 1.2f)
            HeaderCell("all-time", weight = 1.2f)
        }
        StatKind.entries.forEach { k ->
            val sl = s.line(k); val el = e.line(k)
            // A kind with no data in either the session or the event gets no row.
            if (sl == null && el == null) return@forEach
            // Every kind except SINGLE is formatted as an average.
            val ao = k != StatKind.SINGLE
            Row {
                Cell(k.label, color = Rk.c.heading, style = Rk.t.label, weight = 1f)
                // A kind with data only in the event still gets a row, and its missing session
                // values reach formatTime as null.
                Cell(formatTime(sl?.current, ao), weight = 1.2f)
                Cell(formatTime(sl?.best, ao), weight = 1.2f)
                // Gold marks a session best that is also the all-time best.
                Cell(
                    formatTime(el?.best, ao), weight = 1.2f,
                    color = Rk.c.gold.takeIf { el?.best != null && el.best == sl?.best && el.best != Long.MAX_VALUE },
                )
            }
        }
        // Shows solved over attempted, e.g. 12 solved of 15 gives "12/15, mean …".
        val summary = s.solved.toString() + "/" + s.count + ", mean " + formatTime(s.mean, true)
        Label(summary, Modifier.padding(horizontal = 4.dp), Rk.c.inkDim, Rk.t.label)
    }
}

// When a connected cube streams a full 54-sticker state, maps it to a puzzle state with the
// current setup rotation applied. The CubeMapping is built once and reused.
@Composable
internal fun liveCubeState(m: AppModel): PuzzleState? {
    // Null unless a cube is connected and the string has exactly 54 characters; shorter or longer
    // input is ignored.
    val facelets = m.liveFacelets?.takeIf { m.cube.connected != null && it.length == 54 }
        ?: return null
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val rotation = m.bld.setup.rotation
    // Keyed on facelets and rotation, so the state is rebuilt only when the stream or the setup
    // rotation changes.
    return remember(facelets, rotation) {
        // A new 3x3 cubie model is filled from the facelets and then turned by the setup rotation.
        // mapping converts the rotated stickers into the puzzle state.
        val cubie = NxnCube(3)
        // Any character outside "URFDLB" gives indexOf -1, which is coerced to 0, so it is read as
        // the U color instead of failing.
        for (i in 0 until 54) cubie.stickers[i] = "URFDLB".indexOf(facelets[i]).coerceAtLeast(0)
        mapping.state(cubie.apply(rotation).stickers)
    }
}
