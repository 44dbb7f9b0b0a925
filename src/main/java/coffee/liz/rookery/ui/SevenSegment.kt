package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A seven-segment style numeric display, drawn as polygons with slanted ends.
 * The string may use `0-9 d n F - + . :` and space; characters without a segment mapping
 * show every segment in the [ghost] colour. Unlit segments are drawn in [ghost] for the
 * "unused segments" effect. [fitTo] sizes the display against a reference string so the
 * displayed number doesn't resize it.
 */
@Composable
fun SevenSegment(
    text: String,
    on: Color,
    ghost: Color,
    modifier: Modifier = Modifier,
    fitTo: String = text,
) {
    Canvas(modifier) {
        val colw = { c: Char ->
            when (c) {
                '+' -> 0.7f
                '.', ':' -> 0.30f
                else -> 1f
            }
        }
        val gap = 0.22f
        val cells = text.map { colw(it) }
        // Gaps only sit between cells; the clamp keeps empty text at 0 instead of -0.22. Example:
        // "12.5" gives 3.3 + 3 × 0.22 = 3.96 units.
        val units = cells.sum() + (text.length - 1).coerceAtLeast(0) * gap
        val refUnits = fitTo.sumOf { colw(it).toDouble() }.toFloat() + (fitTo.length - 1).coerceAtLeast(0) * gap
        // Adds the slant overhang (0.07 × 1.8 = 0.126 units), since the top of the last glyph
        // leans past its cell.
        val needed = maxOf(units, refUnits) + SKEW * H
        // u is pixels per unit, where a digit is 1 unit wide; the smaller ratio keeps both the
        // width and the H-unit height on the canvas.
        val u = minOf(size.width / needed, size.height / H)
        // Centres the actual text, then shifts left by half the slant overhang so the leaning
        // glyphs look centred rather than pushed right.
        var x = (size.width - units * u) / 2f - SKEW * H * u / 2f
        val y = (size.height - H * u) / 2f
        for (i in text.indices) {
            drawGlyph(text[i], Offset(x, y), u, on, ghost)
            x += (cells[i] + gap) * u
        }
    }
}

private const val H = 1.8f // digit height
private const val T = 0.17f // segment thickness (units)
private const val H2 = T / 2f // segment half-thickness
private const val G = 0.03f // gap between neighbouring segments
private const val SKEW = 0.07f // lean: top edges slant right relative to bottom

// Coordinates use the italic transform sx = x + (H - y) * SKEW, sy = y.
private fun sp(o: Offset, u: Float, x: Float, y: Float) = Offset(o.x + (x + (H - y) * SKEW) * u, o.y + y * u)

private fun DrawScope.poly(c: Color, p: List<Offset>) {
    val path = Path().apply {
        moveTo(p[0].x, p[0].y)
        p.drop(1).forEach { lineTo(it.x, it.y) }
        close()
    }
    drawPath(path, c)
}

private fun DrawScope.hSeg(o: Offset, u: Float, y: Float, c: Color) = poly(
    c,
    listOf(
        sp(o, u, H2 + G, y),
        sp(o, u, T + G, y - H2),
        sp(o, u, 1f - T - G, y - H2),
        sp(o, u, 1f - H2 - G, y),
        sp(o, u, 1f - T - G, y + H2),
        sp(o, u, T + G, y + H2),
    ),
)

private fun DrawScope.vSeg(o: Offset, u: Float, x: Float, y0: Float, y1: Float, c: Color) = poly(
    c,
    listOf(
        sp(o, u, x, y0 + G),
        sp(o, u, x + H2, y0 + H2 + G),
        sp(o, u, x + H2, y1 - H2 - G),
        sp(o, u, x, y1 - G),
        sp(o, u, x - H2, y1 - H2 - G),
        sp(o, u, x - H2, y0 + H2 + G),
    ),
)

// Segment naming: a top, b top-right, c bottom-right, d bottom, e bottom-left, f top-left, g middle.
private val SEGMENTS = mapOf(
    '0' to "abcdef", '1' to "bc", '2' to "abged", '3' to "abgcd",
    '4' to "fgbc", '5' to "afgcd", '6' to "afgedc", '7' to "abc",
    '8' to "abcdefg", '9' to "abcdfg", 'd' to "bcdeg", 'n' to "ceg",
    'F' to "aefg", '-' to "g", ' ' to "",
)

private fun DrawScope.drawGlyph(c: Char, o: Offset, u: Float, on: Color, ghost: Color) {
    if (c == '.') {
        // Only the corner is skewed; the square itself stays upright, at the bottom of the cell.
        drawRect(on, sp(o, u, 0.02f, H - T), Size(T * u, T * u))
        return
    }
    // Colon: two square dots.
    if (c == ':') {
        val top = 0.30f * H
        val bot = 0.70f * H
        fun dot(y: Float) = drawRect(on, sp(o, u, 0.02f, y), Size(T * u, T * u))
        dot(top)
        // Offsetting by T makes the dots mirror each other about the middle: 0.30H to 0.30H+T and
        // 0.70H−T to 0.70H.
        dot(bot - T)
        return
    }
    // Plus sign: horizontal + vertical bars.
    if (c == '+') {
        val cy = 0.5f * H
        val arm = 0.30f
        val w = T * u
        drawRect(on, sp(o, u, 0.05f, cy - H2), Size(0.60f * u, w))
        // Both bars are centred on x = 0.35, half the 0.7-wide '+' cell.
        drawRect(on, sp(o, u, 0.35f - H2, cy - arm), Size(w, 0.60f * u))
        return
    }
    // Unmapped characters get no lit segments, so all seven draw in ghost.
    val segs = SEGMENTS[c] ?: ""
    fun seg(name: Char) = if (name in segs) on else ghost
    hSeg(o, u, H2, seg('a'))
    hSeg(o, u, H / 2f, seg('g'))
    hSeg(o, u, H - H2, seg('d'))
    vSeg(o, u, 1f - H2, H2, H / 2f, seg('b'))
    vSeg(o, u, 1f - H2, H / 2f, H - H2, seg('c'))
    vSeg(o, u, H2, H / 2f, H - H2, seg('e'))
    vSeg(o, u, H2, H2, H / 2f, seg('f'))
}
