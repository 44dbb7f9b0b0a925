/*
 * Draws a square sticker diagram of a case after an algorithm is applied, as a 5×5 grid with a
 * full 3×3 centre ringed by thin edge strips. Negative plan values leave a cell blank. For the oll
 * set only value 0 gets a colour and all other values are grey.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgSets

/**
 * Indexed directly by plan values, so outside oll every drawn value must be 0 to 5.
 */
private val PLAN_COLORS = listOf(
    Color(0xFFFFD500), // yellow
    Color(0xFFFF8A00), // orange
    Color(0xFF2DB84D), // green
    Color(0xFFF4F4F4), // white
    Color(0xFFE02424), // red
    Color(0xFF2266E0)  // blue
)
private val PLAN_OFF = Color(0xFF5A5F5C)

@Composable
fun CasePlan(ac: AlgCase, alg: String, size: Dp, modifier: Modifier = Modifier) {
    // Recomputed only when the case id or algorithm changes, not on every redraw.
    val plan: Array<IntArray> = remember(ac.id, alg) { AlgSets.plan(ac.state(alg)) }
    val orientationOnly = ac.set == "oll"
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "${ac.set} ${ac.name}" }
    ) {
        // 5 cells: thin outer rows/columns and full middle ones: edge = 0.34u, mid = u,
        // total = 3u + 2*0.34u.
        val thin = 0.34f
        // Only the width is used, and the size modifier keeps the canvas square; for width 200, u
        // = 200 / 3.68 ≈ 54.35.
        val u = this.size.width / (3f + 2f * thin)
        // With u ≈ 54.35 the starts are 0, 18.48, 72.83, 127.18 and 181.53, and cell 4 ends at
        // 200.
        fun start(i: Int) = if (i == 0) 0f else thin * u + (i - 1) * u
        fun span(i: Int) = if (i == 0 || i == 4) thin * u else u
        // Taken from every side of each sticker, so a thin cell keeps 0.34u − 0.12u across its
        // short side.
        val gap = u * 0.06f
        for (r in 0 until 5) {
            for (c in 0 until 5) {
                val v = plan[r][c]
                if (v < 0) continue
                val col = when {
                    orientationOnly -> if (v == 0) PLAN_COLORS[0] else PLAN_OFF
                    else -> PLAN_COLORS[v]
                }
                // sticker body
                drawRect(
                    color = Color(0xFF14181C),
                    topLeft = Offset(start(c), start(r)),
                    size = Size(span(c), span(r))
                )
                // inset coloured sticker
                drawRect(
                    color = col,
                    topLeft = Offset(start(c) + gap, start(r) + gap),
                    size = Size(span(c) - 2f * gap, span(r) - 2f * gap)
                )
            }
        }
    }
}
