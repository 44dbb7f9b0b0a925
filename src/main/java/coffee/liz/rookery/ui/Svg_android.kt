/*
 * Returns no painter (null) for any SVG string and density.
 */
package coffee.liz.rookery.ui

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Density

fun svgPainter(svg: String, density: Density): Painter? = null
