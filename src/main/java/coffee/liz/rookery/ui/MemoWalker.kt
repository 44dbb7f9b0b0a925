/*
 * Draws a phase label and a strip where a penguin sprite walks along a rail. A frame-clock effect
 * advances elapsed while memorising and not still. The canvas turns elapsed into a position on a
 * back-and-forth path and into a frame of the matching animation. It draws the sprite through a
 * colour filter that tints it with the ink colour.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameMillis

/**
 * Phase label plus a "walking penguin" strip. While memorizing, the penguin paces back and forth
 * along a rail; when [still] it stands idle, and outside the memorize phase it shows an alert pose
 * at the left end.
 */
@Composable
internal fun MemoWalker(
    memorizing: Boolean,    // current phase (else it's Execute)
    still: Boolean,         // idle: no animation
    ink: Color,
) {
    val sheet = penguinSheet()

    // Milliseconds of walking since the effect's first frame; this value drives both the position
    // and the frame index.
    var elapsed by remember { mutableStateOf(0L) }
    LaunchedEffect(memorizing, still) {
        // elapsed = frame time since the first frame after this effect started.
        if (memorizing && !still) {
            // Measuring from the first frame starts the walk at the left end. elapsed is not reset
            // when the effect stops, so the idle pose stays where walking stopped.
            val t0 = withFrameMillis { it }
            // This loop runs until a key change or leaving composition cancels the effect.
            while (true) { elapsed = withFrameMillis { it } - t0 }
        }
    }

    // LCD-style tint: sprite pixels take the ink colour.
    val lcd = remember(ink) {
        // Matrix offsets are on a 0–255 scale, so the ink channels are scaled up, and the first
        // three rows ignore the source and output the ink colour. Example: an opaque mid-grey
        // pixel (128 in each channel) gets alpha 306 − 153.6 ≈ 152, about 0.6.
        val r = ink.red * 255f; val g = ink.green * 255f; val b = ink.blue * 255f
        // Each pixel becomes ink-coloured with alpha = 1.2·A − 0.4·(R+G+B). An opaque black pixel
        // gets alpha 1.2, clamped to 1. An opaque white pixel gets 0 and vanishes.
        ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
            0f, 0f, 0f, 0f, r, 0f, 0f, 0f, 0f, g, 0f, 0f, 0f, 0f, b,
            -0.40f, -0.40f, -0.40f, 1.20f, 0f,
        )))
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Live phase label, left of the conveyor.
        BasicText(
            text = if (memorizing) "MEMO" else "EXEC",
            style = Rk.t.mono.copy(color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        )
        // Takes the width left over after the label, at 40dp tall.
        Canvas(Modifier.weight(1f).padding(start = 12.dp).height(40.dp)) {
            val H = size.height; val W = size.width
            // The sprite is H wide, so this keeps it inside the canvas. It is 0 when the canvas is
            // narrower than it is tall.
            val travel = (W - H).coerceAtLeast(0f)
            // Triangle wave over 2 × 5.2s: eastward then westward, continuous.
            val P = 5200L
            // u is in [0, 2). For example, elapsed 7800 gives u = 1.5, so the penguin is halfway
            // back, heading west.
            val u = (elapsed % (2 * P)).toFloat() / P
            // Example: a 200 by 40 canvas gives travel 160, so u = 0.5 puts the penguin at 80
            // heading east and u = 1.5 puts it at 80 heading west. Outside memorising it stays at
            // the left end.
            val x = if (!memorizing) 0f else (if (u < 1f) u * travel else (2f - u) * travel)

            // When still, elapsed no longer changes, so the idle pose keeps the last x and frame
            // index.
            val anim = when {
                !memorizing -> PenguinAnim.ALERT
                still       -> PenguinAnim.IDLE
                else        -> if (u < 1f) PenguinAnim.E else PenguinAnim.W
            }

            // Faint conveyor rail along the bottom edge.
            val railC = ink.copy(alpha = 0.10f)
            drawRect(railC, Offset(0f, H - 2.dp.toPx()), Size(size.width, 2.dp.toPx()))
            // For example, elapsed 1000 gives step 5, which is frame 1 of a 4-frame cycle.
            val frameIndex = (elapsed / FRAME_MS % anim.frames.size).toInt()
            // The sprite's top-left corner is at (x, 0), sized to the canvas height and filtered
            // by lcd.
            drawPenguin(
                sheet = sheet,
                cell = anim.frames[frameIndex],
                at = Offset(x, 0f),
                sizePx = H,
                colorFilter = lcd,
            )
        }
    }
}

/**
 * The frame index is elapsed divided by this, so a 4-frame animation loops every 760 ms.
 */
internal const val FRAME_MS = 190L   // duration of one walk-cycle frame
