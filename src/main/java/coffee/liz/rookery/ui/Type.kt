package coffee.liz.rookery.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The type scale read through [Rk.t]. Each style names its font size, since callers scale it.
 */
@Immutable
data class Type(
    val body: TextStyle = TextStyle(fontSize = 15.sp),
    val label: TextStyle = TextStyle(fontSize = 12.5.sp),
    val heading: TextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold),
    val h1: TextStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold),
    // Monospaced, so "[x] " and "[ ] " take the same width.
    val mono: TextStyle = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.Monospace),
)
