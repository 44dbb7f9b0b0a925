/*
 * Renders the app's root: it picks a dark or light theme from the model, stacks the header, the
 * active tab's screen and the footer, then overlays a penguin and any PB celebration on top. In
 * display mode, the header, footer, penguin and passed-in insets are all left out, so the active
 * screen fills the window. A width under 700dp publishes LocalNarrow, which Header and Footer read
 * to shrink padding, fonts and labels. Key events reach the focused root box and go to
 * handleTimerKey, which acts only on the Timer tab and turns keys into model calls such as press,
 * release, cancel, setPenalty and changeDisplayMode.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.timer.TimerMachine

/** Root composable and global keyboard router. */
@Composable
fun RookeryApp(m: AppModel, insets: Modifier = Modifier) {
    // SYSTEM defers to the platform dark-theme setting; the other two modes override it.
    val dark = when (m.themeMode) { ThemeMode.DARK -> true; ThemeMode.LIGHT -> false; ThemeMode.SYSTEM -> isSystemInDarkTheme() }
    // Keys reach handleTimerKey from whatever holds focus below; the root takes focus at start.
    val focus = remember { FocusRequester() }
    // The effect is keyed on a remembered requester, so it runs when the composable enters
    // composition and not on every recomposition.
    LaunchedEffect(focus) { requestFocusOnStart(focus) }
    RookeryTheme(dark) {
        // handleTimerKey's Boolean tells Compose whether the event was consumed; returning false
        // leaves it unhandled here.
        BoxWithConstraints(Modifier.fillMaxSize().background(Rk.c.bg)
            .then(if (m.displayMode) Modifier else insets)
            .onKeyEvent { handleTimerKey(m, it) }.focusRequester(focus).focusable()
        ) {
            // Narrow layout below 700dp: compact padding.
            val narrow = maxWidth < 700.dp
            CompositionLocalProvider(LocalNarrow provides narrow) {
                Column(Modifier.fillMaxSize()
                    .then(if (m.displayMode) Modifier
                        else Modifier.padding(horizontal = if (narrow) 8.dp else 14.dp,
                                              vertical = if (narrow) 4.dp else 8.dp))
                ) {
            if (!m.displayMode) Header(m)
            // The weight gives the active screen all the height left after the header and footer.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (m.tab) {
                    Tab.TIMER -> TimerScreen(m)
                    Tab.BLD -> BldScreen(m)
                    Tab.ALGS -> AlgScreen(m)
                    Tab.IMPORT -> ImportScreen(m)
                    Tab.SETTINGS -> SettingsScreen(m)
                }
            }
            if (!m.displayMode) Footer(m)
                }
                // The penguin overlays the whole app.
                val mood = when {
                    // The first matching branch wins, so timer states take priority over messages;
                    // for example, a Stopped DNF solve that also set a PB shows HAPPY, not SAD.
                    m.tab != Tab.TIMER -> Mood.FREE
                    m.timer is TimerMachine.State.Running -> Mood.SOLVING
                    m.timer is TimerMachine.State.Ready -> Mood.READY
                    m.timer is TimerMachine.State.Inspecting || m.timer is TimerMachine.State.Holding -> Mood.WATCHING
                    // HAPPY needs both a penguin message and at least one entry in lastPbs.
                    m.penguinSays != null && m.lastPbs.isNotEmpty() -> Mood.HAPPY
                    m.penguinSays != null && (m.timer as? TimerMachine.State.Stopped)?.penalty == Penalty.DNF -> Mood.SAD
                    else -> Mood.FREE
                }
                // The penguin is sized 40dp in narrow layouts and 64dp otherwise.
                if (!m.displayMode) PenguinFriend(mood, m.penguinSays, m.reducedMotion,
                    if (narrow) 40.dp else 64.dp)
                // PB celebration overlay; dismissing it clears the party.
                m.party?.let { p ->
                    PbParty(p.title, p.detail, m.reducedMotion, { m.party = null })
                }
            }
        }
    }
}

@Composable
private fun Header(m: AppModel) {
    val narrow = LocalNarrow.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText("rookery", style = Rk.t.h1.copy(
            color = Rk.c.heading,
            fontSize = if (narrow) 18.sp else Rk.t.h1.fontSize))
        Spacer(Modifier.width(if (narrow) 8.dp else 18.dp))
        // Narrow layouts use each tab's short label at 13.5sp; wide layouts pass a null style.
        Tabs(Tab.entries, m.tab,
            label = { if (narrow) it.short else it.label },
            onSelect = { m.tab = it },
            style = if (narrow) Rk.t.body.copy(fontSize = 13.5.sp)
                    else null)
    }
    // Narrow layouts draw a 2dp edge strip as the divider instead of Hr.
    if (narrow) Box(Modifier.fillMaxWidth().padding(vertical = 2.dp).height(2.dp).edge(Rk.c, true))
    else Hr()
}

@Composable
private fun Footer(m: AppModel) {
    val narrow = LocalNarrow.current
    if (narrow) Box(Modifier.fillMaxWidth().padding(top = 2.dp).height(2.dp).edge(Rk.c, true))
    else Hr()
    Row(Modifier.height(31.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(if (narrow) 58.dp else 84.dp))
        when (m.tab) {
            Tab.TIMER -> {
                if (narrow) {
                    // On narrow screens, the timer, solves and stats panes are picked here by
                    // plain string names stored in m.timerPane; the weighted spacer then pushes
                    // the display button to the right edge.
                    Tabs(listOf("timer", "solves", "stats"), m.timerPane,
                        label = { it }, onSelect = { m.timerPane = it }, style = Rk.t.label)
                    Spacer(Modifier.weight(1f))
                }
                RetroButton(if (narrow) "display" else "display mode",
                    onClick = { m.changeDisplayMode(true) }, style = Rk.t.label)
            }
            Tab.BLD, Tab.ALGS -> {
                // The session score appears only in narrow layouts and only after at least one
                // attempt, so "0/0" is never shown.
                if (narrow && m.bld.sessionTotal > 0) {
                    Label("${m.bld.sessionRight}/${m.bld.sessionTotal}", color = Rk.c.inkDim,
                        style = Rk.t.mono)
                }
            }
            else -> {}
        }
    }
}

/**
 * Checks run in a fixed order and the first match decides the result; the return value is true
 * only when the key was consumed.
 */
fun handleTimerKey(m: AppModel, e: KeyEvent): Boolean {
    if (m.tab != Tab.TIMER) return false
    val isDown = e.type == KeyEventType.KeyDown
    val running = m.timer is TimerMachine.State.Running

    // Ctrl+1/2/3 set the penalty of the last solve.
    if (e.isCtrlPressed && isDown) {
        // Ctrl shortcuts are checked before the Meta/Alt and Stackmat filters and before any
        // timer-state check, so they work in every timer state. With no solves, or with any other
        // Ctrl key, the event is not consumed.
        val last = m.lastSolve() ?: return false
        when (e.key) {
            Key.One -> { m.setPenalty(last.id, Penalty.NONE); return true }
            Key.Two -> { m.setPenalty(last.id, Penalty.PLUS2); return true }
            Key.Three -> { m.setPenalty(last.id, Penalty.DNF); return true }
        }
        return false
    }
    // Meta and Alt combinations are left unhandled.
    if (e.isMetaPressed || e.isAltPressed) return false
    // With Stackmat, only the display toggle (F) and Escape stay on the keyboard.
    val idle = m.timer is TimerMachine.State.Idle || m.timer is TimerMachine.State.Stopped
    // The filter drops both key-down and key-up events for every key except Escape and F.
    if (m.stackmat.enabled && e.key != Key.Escape && e.key != Key.F) return false
    // Escape exits display mode while idle in it; otherwise it cancels.
    if (e.key == Key.Escape && isDown) {
        // Escape exits display mode only while Idle or Stopped; in any other state, or outside
        // display mode, it calls cancel.
        if (idle && m.displayMode) m.changeDisplayMode(false) else m.cancel()
        return true
    }
    // F toggles display mode only while Idle or Stopped; during a run it falls through to the next
    // branch and stops the timer like any other key.
    if (e.key == Key.F && isDown && idle) {
        m.changeDisplayMode(!m.displayMode); return true
    }
    if (running && isDown) {
        m.press() // any key while the timer is running stops it
        return true
    }
    // Space down calls press and space up calls release, which gives the hold-then-release start.
    if (e.key == Key.Spacebar) {
        if (isDown) m.press() else m.release()
        return true
    }
    // any other key released on the Stopped screen acts as "next / idle"
    if (m.timer is TimerMachine.State.Stopped && !isDown) { m.release(); return true }
    // Any remaining key-down event, or a key-up outside Stopped, is not consumed.
    return false
}
