/*
 * Robolectric UI tests that drive the app's Compose screen against simulated GAN smart cubes on
 * Robolectric's Bluetooth, covering pairing for each protocol generation, the guided scramble,
 * solves that turns of the cube start and stop, blind solves, a refused permission and automatic
 * reconnection. Each test works through the App rule: it clicks bracketed labels, advances the
 * clock and waits with app.until for model state. Assertions read the model (m), its cube state
 * (c), the repository and the visible texts. A test pairs first (permissions, scan, pair) and then
 * calls timer(), which stops Compose's clock from advancing on its own, so the countdowns move as
 * the test calls app.advance.
 */
package coffee.liz.rookery.ui

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.pm.PackageManager.PERMISSION_DENIED
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import coffee.liz.rookery.android.App
import coffee.liz.rookery.bt.GanFacelets
import coffee.liz.rookery.bt.GanGeneration
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.puzzle.Cube3x3
import coffee.liz.rookery.puzzle.NxnCube
import coffee.liz.rookery.puzzle.Notation
import coffee.liz.rookery.stubs.GanCubeStub
import coffee.liz.rookery.timer.TimerMachine.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The landscape 1280x800 qualifiers give the wide layout. Instrumenting Platform_jvmKt lets
 * Robolectric's clock drive the app's own clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["coffee.liz.rookery.Platform_jvmKt"])
class SmartCubeTest {
    /**
     * The rule owns the Compose test rule and the model, and provides advance, until and texts.
     */
    @get:Rule val app = App()
    /**
     * These getters read through app on every use instead of holding one value.
     */
    private val m get() = app.model
    private val c get() = m.cube

    private fun click(text: String, i: Int = 0) {
        // Buttons render as "[label]". i picks among repeated labels, such as one "connect" per
        // known cube. runCatching lets a node that cannot scroll still be clicked. The 50 ms
        // advance lets the click's effects land before the next step.
        app.compose.onAllNodesWithText("[$text]")[i].apply { runCatching { performScrollTo() } }.performClick()
        app.advance(50)
    }

    /** The Timer tab; its clock frames are drawn only as the test advances it (a running clock never idles). */
    private fun timer() {
        click("timer")
        app.compose.mainClock.autoAdvance = false
    }

    /**
     * One newline-joined string, used for substring checks on composite status lines and as an
     * assertion message.
     */
    private fun screen() = app.texts().joinToString("\n")

    /** Settings: scan, the cube shows in the nearby list, pair it; its battery, hardware and facelets come in. */
    private fun pair(gen: GanGeneration): GanCubeStub {
        // The permissions are granted first so the scan is not interrupted by a request
        // (aRefusedPermissionStopsTheScan covers the refusal).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // Navigates only when the scan button is not already shown, so a second pair call in a row
        // stays on Settings.
        if ("[scan]" !in app.texts()) click("settings")
        // The cube advertises before the scan starts so that the scan hears it.
        val cube = GanCubeStub(gen).apply { advertise() }
        click("scan")
        // The RSSI text has a leading space in the UI and comes from the stub's fixed signal
        // strength.
        app.until { cube.name in app.texts() && " -55 dBm" in app.texts() }
        click("pair")
        // Pairing counts as done only when the link, battery, hardware and facelets have all
        // arrived.
        app.until { c.connected?.name == cube.name && c.battery != null && c.hardware != null && c.facelets != null }
        return cube
    }

    @Test fun settingsPairsEachGenerationAndManagesKnownCubes() {
        // Pairs, checks and disconnects one cube per generation, leaving all three saved.
        for (gen in GanGeneration.entries) {
            val cube = pair(gen)
            assertEquals(GanFacelets.SOLVED, c.facelets)
            cube.turn("R U'")
            // The status line joins the name, firmware, battery, move count and the last move. The
            // two moves of "R U'" end on U'.
            app.until { "${cube.name} sw 2.5  ·  battery 77%  ·  2 moves  ·  U'" in screen() }
            app.advance(2_600)
            // After 2.6 s of clock time, the app's facelets equal a model cube turned by R U'.
            app.until { c.facelets == Cube3x3.facelets(NxnCube(3).apply("R U'")) }
            click("mark solved")
            app.until { c.facelets == GanFacelets.SOLVED }
            // "mark solved" also resets the physical cube's state, which the stub's own cube
            // shows.
            assertTrue(cube.cube.isSolved)
            click("disconnect")
            app.until { c.connected == null }
        }
        val known = m.repo.devices()
        // Default stub names are "GAN-" plus ordinal + 2, one per generation.
        assertEquals(listOf("GAN-2", "GAN-3", "GAN-4"), known.map { it.name }.sorted())
        // A saved cube shows its MAC with no pair button.
        assertTrue(screen(), known.all { it.mac in app.texts() } && "[pair]" !in app.texts())
        // Index 1 is the second saved cube's button. The next assertion shows that the on-screen
        // order follows repo.devices().
        click("connect", 1)
        app.until { c.connected != null && c.battery != null }
        assertEquals(known[1].name, c.connected!!.name)
        click("disconnect")
        app.until { c.connected == null }
        click("forget", 1)
        assertEquals(known - known[1], m.repo.devices())
        assertEquals(2, app.texts().count { it == "[forget]" })
        // The forgotten cube is still listed, now with a pair button right after its MAC.
        assertEquals("[pair]", app.texts().let { it[it.indexOf(known[1].mac) + 1] })

        // The auto-start choice is both held by the model and stored as a string preference.
        click("3s")
        assertEquals(3, m.autoStart)
        assertEquals("3", m.repo.pref("cube.autoStart"))
    }

    @Test fun timesASolveFollowingTheGuidedScramble() {
        val cube = pair(GanGeneration.GEN3)
        timer()
        app.until { m.smartKnown }
        val scramble = Cube3x3.faceTurns(m.scramble)
        // Before any turns, the guided plan is exactly the scramble's face turns.
        assertEquals(scramble, m.smartPlan)
        app.compose.onNodeWithContentDescription("next ${scramble[0]}, ${scramble.size} moves left").assertExists()
        // Picks the first face in URFDLB that is used by neither of the first two scramble moves.
        // For a scramble starting "R U" this is F, so the turn cannot count as progress.
        val wrong = "URFDLB".first { f -> scramble.take(2).none { it[0] == f } }.toString()
        cube.turn(wrong)
        // After the wrong turn, the plan becomes a correction, announced by a line starting "fix
        // ".
        app.until { m.smartCorrected }
        assertTrue(screen(), app.texts().any { it.startsWith("fix  ") })
        val fix = m.smartPlan.joinToString(" ")
        cube.turn(fix)
        app.until { m.smartScrambled }
        app.compose.onNodeWithContentDescription("scrambled").assertExists()
        val turned = NxnCube(3).apply("$wrong $fix")
        // The wrong turn followed by the fix lands on the scramble's state, which the live
        // facelets also show.
        assertEquals(Cube3x3.facelets(NxnCube(3).apply(m.scramble)), Cube3x3.facelets(turned))
        assertEquals(Cube3x3.facelets(turned), m.liveFacelets)
        app.compose.onNodeWithContentDescription("your cube, live; drag to spin").assertExists()

        assertTrue(m.timer is State.Idle)
        // Once scrambled, the timer waits about two seconds and then starts inspection by itself.
        app.advance(2_000)
        assertTrue(m.timer.toString(), m.timer is State.Inspecting)
        val solution = Notation.invert(scramble.joinToString(" ")).split(' ')
        cube.turn(solution[0])
        // The first solving turn ends inspection and starts the clock.
        app.until { m.timer is State.Running }
        // Holding 300 ms here makes the recorded time at least 300 ms.
        app.advance(300)
        cube.turn(solution.drop(1).joinToString(" "))
        app.until { m.repo.solves().isNotEmpty() }
        val solve = m.repo.solves().single()
        assertEquals(Penalty.NONE, solve.penalty)
        assertTrue(solve.ms >= 300)
        // The stub sends one move event per quarter turn, so a half turn counts 2. For example,
        // "R2 U'" gives 3.
        val quarters = solution.map { if (it.endsWith("2")) 2 else 1 }.sum()
        // The recorded moves are face, optional prime and "@ms", with the first at @0 and one
        // entry per quarter turn.
        assertTrue(solve.moves, Regex("[URFDLB]'?@0( [URFDLB]'?@\\d+){${quarters - 1}}").matches(solve.moves!!))
        assertEquals(GanFacelets.SOLVED, m.liveFacelets)
    }

    /** Turns the cube through the guided scramble; returns the solution, the scramble inverted. */
    private fun scramble(cube: GanCubeStub): List<String> {
        // Waiting until the timer is not running lets a previous solve finish before the next
        // scramble.
        app.until { m.smartKnown && m.smartPlan.isNotEmpty() && m.timer !is State.Running }
        // Read before turning, while m.scramble still names this scramble.
        val solution = Notation.invert(Cube3x3.faceTurns(m.scramble).joinToString(" ")).split(' ')
        cube.turn(m.smartPlan.joinToString(" "))
        app.until { m.smartScrambled }
        return solution
    }

    @Test fun aMoveCancelsTheCountdownAndAHandStopOrNoAutostartFollowTheRules() {
        val cube = pair(GanGeneration.GEN3)
        timer()
        var solution = scramble(cube)
        // After 1 s, undoing and redoing one turn restarts the auto-start wait. At 1000 + 1500 ms
        // the timer is still Idle, which it would not be if the first wait had carried on. It
        // starts 2100 ms after the redo.
        app.advance(1_000)
        cube.turn("R")
        app.until { !m.smartScrambled }
        cube.turn("R'")
        app.until { m.smartScrambled }
        app.advance(1_500)
        assertTrue(m.timer is State.Idle)
        app.advance(600)
        assertTrue(m.timer is State.Inspecting)
        cube.turn(solution[0])
        app.until { m.timer is State.Running }
        app.advance(500)
        // A stop by hand while the cube is unsolved records a DNF.
        app.compose.onNodeWithContentDescription("timer ", substring = true).performTouchInput { down(center); up() }
        app.until { m.repo.solves().isNotEmpty() }
        assertEquals(Penalty.DNF, m.repo.solves().single().penalty)

        // Automatic advancing is switched back on for tab navigation. timer() switches it off
        // again.
        app.compose.mainClock.autoAdvance = true
        click("settings")
        click("off")
        timer()
        solution = scramble(cube)
        // With auto-start off, 3 s after scrambling the timer is still Stopped, and the first turn
        // starts it directly.
        app.advance(3_000)
        assertTrue(m.timer is State.Stopped)
        cube.turn(solution[0])
        app.until { m.timer is State.Running }
        app.advance(400)
        cube.turn(solution.drop(1).joinToString(" "))
        app.until { m.repo.solves().size == 2 }
        assertEquals(Penalty.NONE, m.repo.solves().last().penalty)
    }

    @Test fun aBlindSolveStartsAfterTheCountdownAndKeepsItsMemoTime() {
        // The session is created only once a scramble exists.
        app.until { m.scramble.isNotEmpty() }
        m.createSession(Event.E333BF)
        val cube = pair(GanGeneration.GEN2)
        timer()
        app.until { m.event == Event.E333BF }
        val solution = scramble(cube)
        app.advance(2_000)
        // In blind mode the countdown starts the clock itself, with no inspection. The memo phase
        // runs until the first turn.
        assertTrue(m.timer is State.Running)
        app.advance(1_000)
        cube.turn(solution[0])
        app.until { m.memoMs != null }
        app.advance(500)
        cube.turn(solution.drop(1).joinToString(" "))
        app.until { m.repo.solves().isNotEmpty() }
        val solve = m.repo.solves().single()
        assertEquals(Event.E333BF to Penalty.NONE, solve.event to solve.penalty)
        // Memo time covers the 1 s before the first turn, and the total adds at least the 500 ms
        // after it.
        assertTrue("${solve.memoMs} ${solve.ms}", solve.memoMs!! >= 1_000 && solve.ms >= solve.memoMs!! + 500)
    }

    @Test fun aRefusedPermissionStopsTheScan() {
        click("settings")
        GanCubeStub(GanGeneration.GEN3).advertise()
        click("scan")
        // No permission is granted in this test, so the scan asks. The request is answered with
        // denials.
        val ask = shadowOf(app.compose.activity).lastRequestedPermission
        app.compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        app.until { "  Bluetooth permission was not granted" in app.texts() }
        assertTrue(c.found.isEmpty())
    }

    @Test fun reconnectsASavedCubeThatWakesButNotOneTheUserDisconnected() {
        // powerOff drops the link. A fresh stub with the same generation, and so the same MAC,
        // then wakes.
        pair(GanGeneration.GEN4).powerOff()
        app.until { c.connected == null }
        GanCubeStub(GanGeneration.GEN4).advertise()
        app.until { c.connected != null }
        click("disconnect")
        app.until { c.connected == null }
        // Waits five seconds of wall-clock time, not test-clock time. The stub keeps advertising
        // while unconnected, so the cube stays audible and is still not reconnected.
        val end = System.currentTimeMillis() + 5_000
        app.until { System.currentTimeMillis() > end }
        assertNull(c.connected)
        assertEquals("", c.status)
    }

    @Test fun reconnectsWhicheverOfTwoSavedCubesWakes() {
        pair(GanGeneration.GEN3).powerOff()
        pair(GanGeneration.GEN2).powerOff()
        app.until { c.connected == null }
        // Each saved cube is reconnected by whichever one advertises, identified by its default
        // name.
        val b = GanCubeStub(GanGeneration.GEN2).apply { advertise() }
        app.until { c.connected?.name == b.name }
        b.powerOff()
        app.until { c.connected == null }
        GanCubeStub(GanGeneration.GEN3).advertise()
        app.until { c.connected?.name == "GAN-3" }
    }
}
