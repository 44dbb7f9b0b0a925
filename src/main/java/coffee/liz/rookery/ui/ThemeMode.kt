package coffee.liz.rookery.ui

/**
 * RookeryTheme takes only a Boolean, so callers resolve this first.
 */
internal enum class ThemeMode { SYSTEM, LIGHT, DARK }
