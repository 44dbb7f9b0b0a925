/*
 * Checks the app shell: tab switching, the narrow layout, theme colours, the penguin's mood,
 * keyboard timing and the PB party. Each test starts by waiting for a scramble and then turns off
 * the test clock's auto-advance, so time moves only through explicit advances after clicks and key
 * input. The solve helper types a full keyboard solve and lets a caller inspect the timer at each
 * stage. Theme checks read the pixel at (2, 2) of a native-mode screenshot as the background.
 */
package coffee.liz.rookery.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.KeyInjectionScope
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import coffee.liz.rookery.android.App
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.timer.TimerMachine.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["coffee.liz.rookery.Platform_jvmKt"])
class ShellTest {
    @get:Rule val app = App()
    /**
     * A getter, so each use reads the rule's current model.
     */
    private val m get() = app.model

    /**
     * After this, animations and timers move only when a test advances the clock.
     */
    private fun start() { app.until { m.scramble.isNotEmpty() }; app.compose.mainClock.autoAdvance = false }
    private fun click(t: String) { app.compose.onNodeWithText(t).performClick(); app.advance(100) }
    /**
     * 16 ms after each key lets one frame pass so the UI reacts.
     */
    private fun keys(k: KeyInjectionScope.() -> Unit) { app.compose.onRoot().performKeyInput(k); app.advance(16) }

    /** A keyboard solve: Space starts inspection, a held Space arms, release runs, [stop] stops after [ms]. */
    private fun solve(ms: Long, stop: Key = Key.Spacebar, check: (String) -> Unit = {}) {
        // A quick press starts inspection; holding for 300 ms then arms the timer.
        keys { pressKey(Key.Spacebar) }; check("inspecting")
        keys { keyDown(Key.Spacebar) }; app.advance(300); check("ready")
        keys { keyUp(Key.Spacebar) }; check("running")
        app.advance(ms); keys { pressKey(stop) }
    }

    @Test fun tabsSwitchScreens() {
        start()
        var last = m.scramble
        // Each tab is paired with a label only it shows; the previous tab's label must be gone
        // after the switch.
        for ((tab, shows) in listOf("[blindfolded]" to "[pair → word]", "[algs]" to "[PLL]",
            "[import]" to "[csTimer (.txt)]", "[settings]" to "[test PB sound]", "[timer]" to "[display mode]")) {
            click(tab)
            val t = app.texts()
            assertTrue("$tab $t", shows in t && last !in t)
            last = shows
        }
    }

    /**
     * Below 700 dp the tab bar uses shorter labels and has no display mode button.
     */
    @Test @Config(qualifiers = "w699dp-h800dp") fun narrowLayoutBelow700dp() {
        start()
        val t = app.texts()
        assertTrue(t.toString(), listOf("[bld]", "[timer]", "[solves]", "[stats]", "[display]").all { it in t })
        assertFalse("[blindfolded]" in t || "[display mode]" in t)
    }

    @Test fun themeRedrawsThePalette() {
        start(); click("[settings]")
        // The top-left pixel is plain background, so it shows the palette's bg colour.
        assertEquals(Palette.Day.bg.toArgb(), app.shot().getPixel(2, 2))
        click("[dark]")
        assertEquals(Palette.Night.bg.toArgb(), app.shot().getPixel(2, 2))
        assertEquals("DARK", m.repo.pref("theme"))
        click("[light]")
        assertEquals(Palette.Day.bg.toArgb(), app.shot().getPixel(2, 2))
    }

    /**
     * With no saved theme choice, a system night mode gives the night palette.
     */
    @Test @Config(qualifiers = "+night") fun systemThemeFollowsTheSystem() {
        start()
        assertEquals(Palette.Night.bg.toArgb(), app.shot().getPixel(2, 2))
    }

    @Test fun penguinMoodFollowsTheTimer() {
        // Reduced motion keeps the penguin on a steady frame so a single pixel identifies its
        // animation.
        start(); m.changeReducedMotion(true)
        val sheet = BitmapFactory.decodeStream(javaClass.classLoader!!
            .getResourceAsStream("composeResources/coffee.liz.rookery.ui.res/drawable/penguin_sheet.png"))
        fun anim(): PenguinAnim? {
            val b = app.shot()
            // The penguin is sampled at a spot scaled by 64 dp; at density 1 that is x = 57 and
            // 39.68 px above the bottom, which rounds down to height - 39 only after the
            // subtraction, for example 760 on an 800 px shot.
            val d = 64 * app.compose.activity.resources.displayMetrics.density
            val px = b.getPixel((0.9f * d).toInt(), (b.height - 0.62f * d).toInt())
            // The sheet is a grid of 32 px cells; the centre pixel of each frame cell is matched
            // against the sampled one.
            return PenguinAnim.entries.find { a -> a.frames.any { (c, r) -> sheet.getPixel(c * 32 + 16, r * 32 + 16) == px } }
        }
        // The penguin looks alert only while the timer is armed and idle otherwise.
        solve(300) { assertEquals(it, if (it == "ready") PenguinAnim.ALERT else PenguinAnim.IDLE, anim()) }
        app.until { m.lastPbs.isNotEmpty() }
        assertEquals(PenguinAnim.IDLE, anim())
        // Saying something makes it alert again.
        m.say("squawk!"); app.advance(200)
        assertEquals(PenguinAnim.ALERT, anim())
    }

    @Test fun keysTimeASolveAndSetPenalties() {
        start()
        val states = mapOf("inspecting" to State.Inspecting::class, "ready" to State.Ready::class, "running" to State.Running::class)
        // Any key stops a running timer, so A is used instead of Space.
        solve(400, Key.A) { assertEquals(it, states[it], m.timer::class) }
        app.until { m.lastSolve() != null }
        // The solve lasts the 400 ms advanced plus the per-key frame steps, so up to 600 ms is
        // allowed.
        assertTrue("${m.lastSolve()}", m.lastSolve()!!.ms in 400..600)
        // Ctrl with 2, 3 and 1 sets +2, DNF and no penalty on the last solve, in that order.
        for ((k, p) in listOf(Key.Two to Penalty.PLUS2, Key.Three to Penalty.DNF, Key.One to Penalty.NONE)) {
            keys { withKeyDown(Key.CtrlLeft) { pressKey(k) } }
            app.until { m.lastSolve()!!.penalty == p }
        }
    }

    @Test fun escAndFInDisplayModeAndKeysOnOtherTabs() {
        start()
        // F enters display mode, which hides the tab bar.
        keys { pressKey(Key.F) }
        assertTrue(m.displayMode && "[timer]" !in app.texts())
        keys { pressKey(Key.Spacebar) }
        assertTrue(m.timer is State.Inspecting)
        // The first Escape only cancels inspection and stays in display mode; the second leaves
        // it.
        keys { pressKey(Key.Escape) }
        assertTrue(m.displayMode && m.timer == State.Idle)
        keys { pressKey(Key.Escape) }
        assertTrue(!m.displayMode && "[timer]" in app.texts())
        click("[settings]")
        // On other tabs F and Space do nothing to the timer or the display.
        keys { pressKey(Key.F); pressKey(Key.Spacebar) }
        assertTrue(!m.displayMode && m.timer == State.Idle)
    }

    @Test fun pbPartyShowsOnAPbAndClears() {
        start()
        // The first solve of a session is always a PB, so the party appears.
        solve(300)
        app.until { "new pb" in app.texts() }
        // The party clears itself after 5 seconds.
        app.advance(5_000)
        assertNull(m.party)
        assertFalse("new pb" in app.texts())
        // A slower second solve is no PB, so no party starts.
        solve(600)
        app.until { m.derived.sessionSolves.size == 2 }
        app.advance(500)
        assertNull(m.party)
    }
}
