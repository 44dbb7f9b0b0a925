/*
 * Palette is an immutable set of named colors plus a dark flag, with two ready-made instances,
 * Night and Day, in its companion object. The alias properties are getters with no backing fields,
 * so each reads the field it names, even on copies made with copy(). Only constructor fields take
 * part in equality and copy().
 */
package coffee.liz.rookery.ui

import androidx.compose.ui.graphics.Color

/**
 * All the colors a screen might want, one struct, two values. This IS the design system.
 */
data class Palette(
    val bg: Color,
    val ink: Color,
    val inkDim: Color,
    val link: Color,
    val heading: Color,
    val accent: Color,
    val lavender: Color,
    val field: Color,
    val zebra: Color,
    val borderLight: Color,
    val borderDark: Color,
    val select: Color,
    val selectInk: Color,
    val good: Color,
    val bad: Color,
    val gold: Color,
    val dark: Boolean,
) {
    // Names some screens read, for the fields above.
    val ok get() = good
    val warn get() = gold
    val panel get() = field
    val border get() = borderDark
    val background get() = bg
    val acc get() = accent
    val inkBright get() = ink
    /**
     * In Night, bad and accent hold the same pink, so result text matches the accent there. In
     * Day, bad is a deeper red than accent.
     */
    val result get() = bad

    companion object {
        /**
         * In both presets, select equals heading and good equals link.
         */
        val Night = Palette(
            bg = Color(0xFF000000), ink = Color(0xFFFFFFFF), inkDim = Color(0xFFA3ADA7),
            link = Color(0xFFC4D0C8), heading = Color(0xFF7D978C),
            accent = Color(0xFFFF69B4), lavender = Color(0xFFB19CD9),
            field = Color(0xFF0C0E0D), zebra = Color(0xFF0D1110),
            borderLight = Color(0xFF8C948F), borderDark = Color(0xFF3A403D),
            select = Color(0xFF7D978C), selectInk = Color(0xFF000000),
            good = Color(0xFFC4D0C8), bad = Color(0xFFFF69B4),
            gold = Color(0xFFFFD75E),
            dark = true,
        )
        /**
         * selectInk is pure white here, while bg is a slightly warm off-white.
         */
        val Day = Palette(
            bg = Color(0xFFFFFDF8), ink = Color(0xFF111111), inkDim = Color(0xFF5A635E),
            link = Color(0xFF2F5D50), heading = Color(0xFF47695C),
            accent = Color(0xFFD6337F), lavender = Color(0xFF6F5BB0),
            field = Color(0xFFFFFFFF), zebra = Color(0xFFF1F3EE),
            borderLight = Color(0xFFD4D7D2), borderDark = Color(0xFF7C837F),
            select = Color(0xFF47695C), selectInk = Color(0xFFFFFFFF),
            good = Color(0xFF2F5D50), bad = Color(0xFFC2185B),
            gold = Color(0xFF946600),
            dark = false,
        )
    }
}
