/*
 * Supplies palette and type styles to composables. RookeryTheme picks the Night or Day palette
 * from dark, and LocalType keeps its default Type().
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalPalette = staticCompositionLocalOf { Palette.Night }
internal val LocalType = staticCompositionLocalOf { Type() }

@Composable
internal fun RookeryTheme(dark: Boolean, content: @Composable () -> Unit) {
	CompositionLocalProvider(LocalPalette provides if (dark) Palette.Night else Palette.Day, content = content)
}
