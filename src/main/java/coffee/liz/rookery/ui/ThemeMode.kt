/*
 * Enumerates three theme settings: SYSTEM, LIGHT and DARK.
 */
package coffee.liz.rookery.ui

enum class ThemeMode { SYSTEM, LIGHT, DARK }
