/*
 * Robolectric UI tests for the Timer tab: touch timing with WCA inspection and its penalties,
 * sessions, a scramble and preview for every event, editing the solve list, the stats table,
 * personal-best celebrations, display mode, the narrow layout, Stackmat input and replay of a
 * recorded smart solve. start() waits for a scramble, stops Compose's automatic clock and clears
 * the recorded audio tracks, so frames and timers move only as app.advance moves them. add()
 * writes solves straight into the repository and waits until the derived stats count them. The
 * other helpers press the timer area, click labels, and compare played chimes by their rendered
 * length.
 */
package coffee.liz.rookery.ui

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import coffee.liz.rookery.android.App
import coffee.liz.rookery.android.PlayedTrack
import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatSolve
import coffee.liz.rookery.puzzle.Puzzles
import coffee.liz.rookery.stubs.StackmatFeed
import coffee.liz.rookery.stubs.StackmatState
import coffee.liz.rookery.timer.TimerMachine.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Timer tab's jobs. The app's monotonic clock (Platform_jvmKt) follows Robolectric's, so app.advance moves it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [PlayedTrack::class],
    instrumentedPackages = ["coffee.liz.rookery.Platform_jvmKt"])
class TimerTest {
    @get:Rule val app = App()
    private val m get() = app.model

    private fun start() {
        until { m.scramble.isNotEmpty() }
        app.compose.mainClock.autoAdvance = false
        PlayedTrack.played.clear()
    }

    /**
     * After the condition holds, one more 16 ms frame is drawn, because the clock does not advance
     * on its own.
     */
    private fun until(ms: Long = 20_000, done: () -> Boolean) { app.until(ms, done); app.advance(16) }

    private fun click(text: String, i: Int = 0, scroll: Boolean = false) {
        // Automatic advancing is on only for a click that scrolls, and it is always switched back
        // off. The text is matched exactly, brackets included.
        app.compose.mainClock.autoAdvance = scroll
        app.compose.onAllNodesWithText(text)[i].apply { if (scroll) performScrollTo() }.performClick()
        app.compose.mainClock.autoAdvance = false
        app.advance(50)
    }

    /**
     * Toggles a setting found by its label, scrolling to it in Settings, then returns to the Timer
     * tab.
     */
    private fun setting(text: String) { click("[settings]"); click(text, scroll = true); click("[timer]") }

    private fun touch(down: Boolean) {
        // The timer area is the node whose content description starts with "timer ".
        app.compose.onNodeWithContentDescription("timer ", substring = true)
            .performTouchInput { if (down) down(center) else up() }
        app.advance(16)
    }

    /**
     * Holds 300 ms to reach Ready, releases to start, waits ms and taps to stop. It starts timing
     * only with inspection off; with inspection on the release would begin inspection.
     */
    private fun solve(ms: Long) { touch(true); app.advance(300); touch(false); app.advance(ms); touch(true); touch(false) }

    private fun shows(vararg t: String) = assertTrue(app.texts().toString(), app.texts().containsAll(t.toList()))

    private fun screenTimer(text: String) = app.compose.onNodeWithContentDescription("timer $text").assertExists()

    private fun chimes(vararg c: List<Chime.Note>) {
        until { PlayedTrack.played.size >= c.size }
        // Compares only the sample counts of the rendered and played tracks, in order.
        assertEquals(c.map { Chime.render(it).size }, PlayedTrack.played.map { it.size })
    }

    /**
     * Builds a solve for the current event, defaulting to the current session, and numbers it one
     * past the repository's count.
     */
    private fun add(ms: Long, pen: Penalty = Penalty.NONE, session: String = m.derived.session!!.id,
                    scramble: String = "R U F", moves: String? = null) = Solve(
        coffee.liz.rookery.randomId(), session, m.event, ms, pen, scramble, "", (m.repo.solves().size + 1).toLong(), moves,
    ).also { m.repo.addSolve(it); until { m.derived.eventStats.count == m.repo.solves().size } }

    @Test fun touchWithInspectionChimesPlusTwoAndDnf() {
        start()
        touch(true); touch(false)
        assertTrue(m.timer is State.Inspecting)
        // Inspection counts down from 15 s, so 11.9 s left shows as 12. The chimes follow at 8.1 s
        // and 12.1 s.
        app.advance(3_100); screenTimer("12")
        app.advance(5_000); chimes(Chime.EIGHT)
        app.advance(4_000); chimes(Chime.EIGHT, Chime.TWELVE)
        // At 15.6 s the display shows +2, which lasts until 17 s, as in WCA inspection.
        app.advance(3_500); screenTimer("+2")
        touch(true); app.advance(300)
        assertTrue(m.timer is State.Ready)
        touch(false); app.advance(1_000); touch(true); touch(false)
        until { m.derived.sessionSolves.size == 1 }
        val plus2 = m.derived.sessionSolves.single()
        assertEquals(Penalty.PLUS2, plus2.penalty)
        // The stored time excludes the +2, so it is the roughly 1000 ms of solving.
        assertTrue("$plus2", plus2.ms in 1_000..1_200)
        shows(formatSolve(plus2))
        // Letting inspection pass 17 s records a DNF with time 0.
        touch(true); touch(false); app.advance(17_100)
        until { m.derived.sessionSolves.size == 2 }
        assertEquals(Penalty.DNF to 0L, m.lastSolve()!!.let { it.penalty to it.ms })
        screenTimer("DNF")
    }

    @Test fun touchWithoutInspectionSavesTheSolveAndDrawsTheNextScramble() {
        start()
        setting("WCA inspection")
        assertFalse(m.machine.inspection)
        val scramble = m.scramble
        // A 200 ms hold is too short and leaves the timer Idle. A 300 ms hold reaches Ready.
        touch(true); app.advance(200); touch(false)
        assertEquals(State.Idle, m.timer)
        touch(true); app.advance(300)
        assertTrue(m.timer is State.Ready)
        touch(false); app.advance(2_000); touch(true); touch(false)
        until { m.derived.sessionSolves.size == 1 && m.scramble != scramble }
        val s = m.derived.sessionSolves.single()
        assertEquals(listOf(scramble, Penalty.NONE), listOf(s.scramble, s.penalty))
        assertTrue("$s", s.ms in 2_000..2_200)
        // The screen shows the session count "1", the formatted time, the new scramble and the old
        // one as "previous".
        shows("1", formatSolve(s), m.scramble, "previous  $scramble")
    }

    @Test fun sessionsCreateRenameSelectDelete() {
        start()
        val first = m.derived.session!!
        click("[new]"); click("[2x2]")
        until { m.event == Event.E222 && m.scramble.isNotEmpty() }
        val made = m.derived.session!!
        shows("2x2x2", made.name, first.name)
        click("[new]"); click("[2x2]")
        until { m.derived.sessions.size == 3 }
        // A second new session for the same event is named with a "-2" suffix.
        assertEquals(made.name + "-2", m.derived.session!!.name)
        click("[rename]")
        // The entry "  two " is stored trimmed as "two".
        app.compose.onNode(hasSetTextAction()).performTextReplacement("  two ")
        click("[save]")
        until { m.derived.session!!.name == "two" }
        add(9_000)
        click(first.name)
        until { m.event == Event.E333 }
        // Choosing a session stores its id as the lastSession preference.
        assertEquals(first.id, m.repo.pref("lastSession"))
        click("two")
        until { m.derived.session!!.name == "two" }
        click("[delete]")
        shows("two and its 1 solves?")
        click("[yes, delete]")
        // Deleting removes the session's solves too, and selection falls to the other 2x2 session.
        until { m.derived.sessions.size == 2 && m.derived.session!!.id == made.id }
        assertTrue(m.repo.solves().isEmpty())
        assertFalse("two" in app.texts())
    }

    @Test fun everyEventGetsAScrambleAndModelledOnesAPreview() {
        start()
        val first = m.scramble
        click("[next]")
        until { m.scramble != first }
        shows("previous  $first")
        for (e in Event.entries) {
            click("[new]"); click("[${e.short}]")
            // Allows up to 60 s for each event's scramble to appear.
            until(60_000) { m.event == e && m.scramble.isNotEmpty() }
            app.advance(50)
            shows(e.title.lowercase(), m.scramble)
            val model = Puzzles.of(e.puzzle)
            // A preview exists exactly when Puzzles has a model for the event. Its colours equal
            // the model's solved state with the scramble applied.
            assertEquals(e.name, model != null, m.previewState != null)
            if (model != null) assertTrue(e.name, model.solved().apply(m.scramble).colors.contentEquals(m.previewState!!.colors))
            assertEquals(e.name, if (model != null) 1 else 0,
                app.compose.onAllNodesWithContentDescription("3D scramble preview", substring = true).fetchSemanticsNodes().size)
        }
    }

    @Test fun solveListDetailsPenaltiesAndDelete() {
        start()
        val (a, b, c) = listOf(11_000L, 12_000L, 13_000L).map { add(it, scramble = "R U F$it") }
        val t = app.texts()
        // The list is newest first, and each row's number precedes its time, so "3" sits just
        // before 13.00.
        assertTrue(t.toString(), t.indexOf("13.00") < t.indexOf("12.00") && t[t.indexOf("13.00") - 1] == "3")
        click("12.00")
        assertEquals(b.id, m.selectedSolveId)
        assertEquals(2, app.texts().count { it == "R U F12000" })
        fun pen(s: Solve) = m.derived.sessionSolves.first { it.id == s.id }.penalty
        // Index 1 of each penalty button belongs to the selected solve's details. +2 turns 12.00
        // into 14.00+.
        for ((tab, p, text) in listOf(Triple("[+2]", Penalty.PLUS2, "14.00+"), Triple("[dnf]", Penalty.DNF, "DNF(12.00)"),
                Triple("[ok]", Penalty.NONE, "12.00"))) {
            click(tab, 1)
            until { pen(b) == p }
            shows(text)
        }
        // Index 0 acts on the latest solve, so 13.00 becomes 15.00+.
        click("[+2]", 0)
        until { pen(c) == Penalty.PLUS2 }
        shows("15.00+")
        // Index 2 is the selected solve's delete button. Deleting it clears the selection.
        click("[delete]", 2)
        until { m.derived.sessionSolves.size == 2 }
        assertNull(m.selectedSolveId)
        assertEquals(listOf(a.id, c.id), m.derived.sessionSolves.map { it.id })
        app.compose.onNodeWithContentDescription("delete last solve").performClick()
        until { m.derived.sessionSolves.map { it.id } == listOf(a.id) }
    }

    @Test fun statsTable() {
        start()
        // An older session of the same event adds 9.00, so only the event-wide column can use it.
        m.repo.createSession("old", "old", Event.E333, 0)
        add(9_000, session = "old")
        listOf(10_000L, 12_000L, 0L, 11_000L, 13_000L).forEach { add(it, if (it == 0L) Penalty.DNF else Penalty.NONE) }
        app.advance(50)
        val t = app.texts()
        fun row(k: String) = t.subList(t.indexOf(k), t.indexOf(k) + 4)
        // The columns are current, session best and event best. Current single is the last solve,
        // 13.00.
        assertEquals(listOf("single", "13.00", "10.00", "9.00"), row("single"))
        // Every mo3 in the session contains the DNF. The event's best is 9, 10, 12, which averages
        // 10.33.
        assertEquals(listOf("mo3", "DNF", "DNF", "10.33"), row("mo3"))
        // The session ao5 drops 10 and the DNF to average 12.00. The event's best window, 9, 10,
        // 12, DNF, 11, drops 9 and the DNF to average 11.00.
        assertEquals(listOf("ao5", "12.00", "12.00", "11.00"), row("ao5"))
        assertFalse("ao12" in t)
        // Four of the five session solves count, averaging 11.50.
        shows("4/5, mean 11.50")
    }

    @Test fun personalBestsCelebrateWithAChime() {
        start()
        m.changeInspection(false)
        listOf(10_000L, 11_000L, 12_000L, 13_000L).forEach { add(it) }
        solve(5_000)
        until { m.party != null }
        assertEquals("new ao5 pb", m.party!!.title)
        // The 5 s solve gives an ao5 of 10, 11, 12 (11.00) after dropping 5 and 13, and an mo3 of
        // 12, 13 and about 5, which is just over 10. The title names the largest record, ao5.
        assertTrue(m.party!!.detail, Regex("single 5\\.\\d\\d {3}mo3 10\\.\\d\\d {3}ao5 11\\.00").matches(m.party!!.detail))
        shows("new ao5 pb", "PB single, mo3, ao5")
        chimes(Chime.AVERAGE_PB)
        app.advance(5_000)
        assertNull(m.party)
        solve(20_000)
        until { m.derived.sessionSolves.size == 6 }
        app.advance(50)
        // A 20 s solve beats nothing: mo3 is about 12.67 and ao5 is 12.00. So no PB line appears
        // and no second chime plays.
        assertTrue(m.lastPbs.isEmpty())
        assertFalse(app.texts().any { it.startsWith("PB ") })
        assertEquals(1, PlayedTrack.played.size)
    }

    @Test fun displayModeOnAndOff() {
        start()
        click("[display mode]")
        assertTrue(m.displayMode)
        assertFalse("[timer]" in app.texts())
        // Display mode hides the tabs but keeps the scramble, the event with its solve count, and
        // an exit button. Touch timing still works there.
        shows(m.scramble, "3x3  ·  0", "[exit]")
        touch(true); app.advance(300); touch(false)
        assertTrue(m.timer is State.Inspecting)
        click("[exit]")
        assertFalse(m.displayMode)
        shows("[timer]", "[display mode]")
    }

    @Test @Config(qualifiers = "w400dp-h800dp")
    fun narrowPanes() {
        start()
        add(10_000)
        // Counts the timer areas, which shows whether the timer pane is on screen.
        fun device() = app.compose.onAllNodesWithContentDescription("timer ", substring = true).fetchSemanticsNodes().size
        shows(m.scramble, "[display]", "1")
        assertEquals(1, device())
        click("[solves]")
        shows("#", "10.00")
        // On the narrow layout each pane is its own tab. The solves pane hides the scramble and
        // the timer.
        assertFalse(m.scramble in app.texts())
        assertEquals(0, device())
        click("[stats]")
        shows("current", "1/1, mean 10.00")
        // Index 1 selects the second "[timer]" label on this layout.
        click("[timer]", 1)
        assertEquals(1, device())
        click("[${m.derived.session!!.name}]")
        shows("sessions", "[new]")
    }

    @Test fun stackmatSolve() {
        start()
        shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StackmatFeed().install().use { feed ->
            try {
                // The feed is showing both hands on before the setting is switched on.
                feed.show(StackmatState.BOTH_HANDS, 0)
                setting("use stackmat")
                until { m.stackmat.live }
                shows("stackmat")
                feed.show(StackmatState.RUNNING, 0)
                until { m.stackmat.packet?.running == true }
                feed.show(StackmatState.STOPPED, 12_345)
                until { m.derived.sessionSolves.size == 1 }
                // 12345 ms is stored exactly but displayed cut to 12.34, not rounded.
                assertEquals(12_345L, m.lastSolve()!!.ms)
                screenTimer("12.34")
                shows("12.34")
            } finally { m.stackmat.change(false) }
        }
    }

    @Test fun replayARecordedSmartSolve() {
        start()
        add(2_000, scramble = "R U", moves = "U'@100 R'@250")
        add(3_000, scramble = "R U", moves = "U@120")
        // "U'@100 R'@250" undoes "R U" and ends solved at 0.25 s. "U@120" does not undo it and
        // ends at 0.12 s.
        for ((time, moves, end) in listOf(Triple("2.00", 2, "solved"), Triple("3.00", 1, "not solved"))) {
            click(time)
            click("[replay ($moves moves)]", scroll = true)
            until { m.replay?.let { it.solveId == m.selectedSolveId && it.endedSolved != null } == true }
            app.advance(50)
            shows("$moves/$moves  ${if (moves == 2) "0.25" else "0.12"}", end, "[replay]")
        }
        click("[close]")
        assertNull(m.replay)
    }
}
