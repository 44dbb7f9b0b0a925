/*
 * Draws penguin sprites from a sheet of 32px cells. drawPenguin copies one cell onto a DrawScope,
 * and all three composables draw through it. Penguin steps through an animation's frames on a
 * fixed delay. PenguinFriend pins a sprite near the bottom-left of its box and hands its frame and
 * animation state to runPenguinAnimation. PbParty moves precomputed penguins and squares by
 * elapsed time, then calls onDone after about 4.5 seconds; each frame counter is wrapped with a
 * modulo of the frame count when drawn.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.ui.res.Res
import coffee.liz.rookery.ui.res.penguin_sheet

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.roundToInt
import kotlin.random.Random

import org.jetbrains.compose.resources.imageResource

// -- Sprite sheet + minimal frame animator ----------------------------------

/** The sprite sheet is laid out in 32px cells. */
private const val SPRITE = 32

/**
 * imageResource is composable, so the sheet is loaded here in composition and passed into
 * drawPenguin, which runs in DrawScope code that cannot call it.
 */
@Composable
fun penguinSheet(): ImageBitmap = imageResource(Res.drawable.penguin_sheet)

/**
 * Draw one sprite cell at nearest-neighbour scale,
 * scaled to sizePx.
 */
fun DrawScope.drawPenguin(
    sheet: ImageBitmap,
    cell: Pair<Int, Int>,
    at: Offset,
    sizePx: Float,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // The cell is (column, row) counted in cells; for example (2, 1) reads the 32px square
    // starting at pixel (64, 32).
    val src = IntOffset(cell.first * SPRITE, cell.second * SPRITE)
    // FilterQuality.None keeps pixel edges hard when a 32px cell is stretched to, say, 128px;
    // destination offset and size are rounded to whole pixels.
    drawImage(
        image = sheet,
        srcOffset = src,
        srcSize = IntSize(SPRITE, SPRITE),
        dstOffset = IntOffset(at.x.roundToInt(), at.y.roundToInt()),
        dstSize = IntSize(sizePx.roundToInt(), sizePx.roundToInt()),
        alpha = alpha,
        colorFilter = colorFilter,
        filterQuality = FilterQuality.None,
    )
}

/** A standalone penguin sprite: frames advance every frameMs;
 *  reduced motion holds frame 0. */
@Composable
fun Penguin(
    anim: PenguinAnim,
    size: Dp = 64.dp,
    reducedMotion: Boolean = false,
    modifier: Modifier = Modifier,
    frameMs: Long = 220L,
) {
    val sheet = penguinSheet()
    // Keyed on anim, so passing a different animation resets the counter to 0.
    var frame by remember(anim) { mutableIntStateOf(0) }
    LaunchedEffect(anim, reducedMotion) {
        // Returns without looping, so the counter stops advancing and no further recompositions
        // are triggered by it.
        if (reducedMotion || anim.frames.size == 1) return@LaunchedEffect
        while (true) {
            delay(frameMs)
            // The counter grows without bound; the draw below wraps it, and the loop is cancelled
            // when anim or reducedMotion changes.
            frame++
        }
    }
    Canvas(
        modifier
            .size(size)
            .semantics { contentDescription = "penguin, ${anim.name.lowercase()}" },
    ) {
        // For example, with 4 frames and frame 9 this draws frame index 1.
        val cell = anim.frames[frame % anim.frames.size]
        drawPenguin(sheet, cell, Offset.Zero, this.size.width)
    }
}

// -- The floating companion -------------------------------------------------

/** A companion penguin anchored near the bottom-left corner, animated
 *  by mood, with an optional speech bubble. Purely decorative
 *  (semantics cleared). */
@Composable
fun PenguinFriend(
    mood: Mood,
    says: String?,
    reducedMotion: Boolean,
    size: Dp = 64.dp,
) {
    val sheet = penguinSheet()
    // d is the sprite edge in pixels; 64dp at density 2 gives 128.
    val d = LocalDensity.current.run { size.toPx() }
    BoxWithConstraints(Modifier.fillMaxSize().clearAndSetSemantics { }) {
        // Anchored near the bottom-left corner of the box.
        val x = 0.9f * d
        // With d = 128 and a 1000px-high box, the centre is (115.2, 920.64), and the sprite drawn
        // from pos minus d/2 spans y 856.64 to 984.64.
        val y = constraints.maxHeight - 0.62f * d
        val pos = Offset(x, y)
        // The state holders themselves are kept, not just values, because runPenguinAnimation
        // receives them to write into; the delegated reads below make the Canvas redraw when they
        // change.
        val animState = remember { mutableStateOf(PenguinAnim.IDLE) }
        val anim by animState
        val frameState = remember { mutableIntStateOf(0) }
        val frame by frameState

        // A new mood or reducedMotion restarts the loop, which picks the animation for the mood.
        LaunchedEffect(mood, reducedMotion) {
            runPenguinAnimation(mood, reducedMotion, frameState, animState)
        }

        Canvas(Modifier.fillMaxSize()) {
            // Reduced motion forces frame 0 whatever value the counter holds.
            val cell = anim.frames[if (reducedMotion) 0 else frame % anim.frames.size]
            drawPenguin(
                sheet,
                cell,
                Offset(pos.x - d / 2, pos.y - d / 2),
                d,
            )
        }

        if (says != null) {
            val c = Rk.c
            // The bubble sits 0.35d right of the centre, with its top 0.95d above it, clamped to
            // 0; with d = 128 that is (160, 799).
            val side = 0.35f * d
            BasicText(
                says,
                Modifier
                    .offset {
                        IntOffset(
                            (pos.x + side).roundToInt(),
                            (pos.y - 0.95f * d).roundToInt().coerceAtLeast(0),
                        )
                    }
                    .background(c.bg)
                    .edge(c, false)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                style = Rk.t.body.copy(
                    color = c.ink,
                    fontStyle = FontStyle.Italic,
                ),
            )
        }
    }
}

// -- Personal-best celebration: penguin storm -------------------------------
//
// Penguins and palette confetti rain down while the record text blinks
// centre-screen for ~4.5s, then onDone is called. Reduced motion shows
// the same text without the rain or the blink.

@Composable
fun PbParty(
    title: String,
    detail: String,
    reducedMotion: Boolean,
    onDone: () -> Unit,
) {
    val sheet = penguinSheet()
    val c = Rk.c
    // Pixels per dp, used to turn Bit sizes, which are in dp, into pixels.
    val px = LocalDensity.current.run { 1.dp.toPx() }
    val palette = listOf(c.accent, c.lavender, c.link, c.gold, c.ink)

    /** One falling confetti square or penguin: positions are fractions of
     *  the canvas, velocities are per millisecond. */
    class Bit(
        val x: Float, val y: Float, val vx: Float, val vy: Float,
        val penguin: Boolean, val color: Color, val anim: PenguinAnim, val size: Float,
    )
    // Created once with no keys: 80 bits, every fourth (i % 4 == 0) a 64dp penguin, so 20 penguins
    // and 60 squares of 5 to 10dp. Start y lies between -0.8 and 0.1, mostly above the top; vy of
    // 0.00028 to 0.00068 per ms covers 1.26 to 3.06 canvas heights in 4500ms.
    val bits = remember {
        List(80) { i ->
            Bit(
                x = Random.nextFloat(),
                y = 0.1f - Random.nextFloat() * 0.9f,
                vx = (Random.nextFloat() - 0.5f) * 0.00005f,
                vy = 0.00028f + Random.nextFloat() * 0.00040f,
                penguin = i % 4 == 0,
                color = palette.random(),
                anim = listOf(PenguinAnim.S, PenguinAnim.ALERT, PenguinAnim.SE, PenguinAnim.SW).random(),
                size = if (i % 4 == 0) 64f else 5f + Random.nextInt(6),
            )
        }
    }
    // Milliseconds since the first frame; drives the rain and the caption blink.
    var t by remember { mutableLongStateOf(0L) }
    // After ~4.5s, hand control back to the caller.
    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes the origin, so t starts at 0.
        val start = withFrameMillis { it }
        while (true) {
            val n = withFrameMillis { it }
            t = n - start
            // This loop also runs under reduced motion, so the duration is the same either way; it
            // exits on the first frame past 4500ms.
            if (t > 4500L) break
        }
        // If PbParty leaves composition first, the effect is cancelled and this call is not
        // reached.
        onDone()
    }
    Box(
        Modifier.fillMaxSize().semantics { contentDescription = "$title $detail" },
    ) {
        if (!reducedMotion) {
            Canvas(Modifier.fillMaxSize()) {
                for (p in bits) {
                    // Position is linear in t; for example x 0.5 with vx 0.00001 at t = 1000 gives
                    // 0.51 of the width.
                    val x = (p.x + p.vx * t) * size.width
                    val y = (p.y + p.vy * t) * size.height
                    if (p.penguin) {
                        // Penguin frames advance every 200ms; at t = 1000 the index is 5 modulo
                        // the frame count.
                        val cell = p.anim.frames[((t / 200) % p.anim.frames.size).toInt()]
                        drawPenguin(sheet, cell, Offset(x, y), p.size * px)
                    } else {
                        drawRect(
                            p.color,
                            Offset(x, y),
                            Size(p.size * px, p.size * px),
                        )
                    }
                }
            }
        }
        // The record text, pinned centre-screen and blinking every 350ms.
        val on = reducedMotion || (t / 350) % 2L == 0L
        Box(Modifier.align(Alignment.Center).background(c.bg)) {
            Table {
                Column(
                    Modifier.edge(c, true).padding(horizontal = 36.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When on is false, at t = 400 since 400 / 350 = 1 is odd, the title is drawn
                    // in the background colour, hiding it while keeping its space so the box does
                    // not resize.
                    BasicText(
                        title,
                        style = Rk.t.h1.copy(color = if (on) c.accent else c.bg, fontSize = 40.sp),
                    )
                    BasicText(
                        detail,
                        Modifier.padding(top = 8.dp),
                        style = Rk.t.mono.copy(color = c.ink, fontSize = 24.sp),
                    )
                }
            }
        }
    }
}
