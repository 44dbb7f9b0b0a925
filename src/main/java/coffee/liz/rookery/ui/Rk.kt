package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable

/**
 * Singleton-style accessors over the ambient tokens, so call sites can read
 * `Rk.c` for the palette and `Rk.t` for the type scale.
 */
object Rk {
    /**
     * Reading a CompositionLocal only works during composition, hence composable getters.
     */
    val c: Palette @Composable get() = LocalPalette.current
    val t: Type @Composable get() = LocalType.current
    val C: Palette @Composable @JvmName("paletteC") get() = c
    val T: Type @Composable @JvmName("typeT") get() = t
}
