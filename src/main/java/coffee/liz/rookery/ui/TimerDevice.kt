/*
 * Draws the timer face. When the stackmat is enabled, the readout comes from its live packet.
 * Otherwise it comes from the TimerMachine state through readout and inspectionText. The text is
 * then trimmed or padded and drawn on a seven-segment display, with a screen-reader description.
 * Two lamps below follow the hands-down and ready flags, taken from the packet when there is one
 * and from the state otherwise. When touch input exists and no stackmat is enabled, each gesture
 * calls m.press on down and m.release on up or cancel.
 */
package coffee.liz.rookery.ui

import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.stackmat.StackmatPacket
import coffee.liz.rookery.timer.TimerMachine

/**
 * Maps a timer state to display text. Idle shows last, the caller's text for the previous solve.
 * Holding shows the inspection countdown when the hold began during inspection, and "0.00"
 * otherwise. Running shows the time since s.since, so now must come from the same clock as since.
 */
private fun readout(s: TimerMachine.State, now: Long, last: String): String = when (s) {
    TimerMachine.State.Idle -> last
    is TimerMachine.State.Inspecting -> inspectionText(now - s.since)
    is TimerMachine.State.Holding -> s.inspectingSince?.let { inspectionText(now - it) } ?: "0.00"
    is TimerMachine.State.Ready -> "0.00"
    is TimerMachine.State.Running -> formatTime(now - s.since)
    is TimerMachine.State.Stopped -> when (s.penalty) {
        // "dnF" is the spelling the segment display draws; TimerDevice swaps it for "DNF" in the
        // spoken description.
        Penalty.DNF -> "dnF"
        // The saved time excludes the penalty, so 2 s is added for display: 12340 ms shows as
        // formatTime(14340) with "+".
        Penalty.PLUS2 -> formatTime(s.ms + 2000L) + "+"
        Penalty.NONE -> formatTime(s.ms)
    }
}

// seconds left of the 15 s inspection, then "+2" up to 17 s, then "dnF"
private fun inspectionText(elapsed: Long): String {
    // Elapsed is truncated to whole seconds. For example, 3200 ms leaves 12 and 15000 ms leaves 0,
    // which shows "+2". 17000 ms still shows "+2"; 17001 ms shows "dnF".
    val left = 15L - elapsed / 1000L
    return if (left > 0L) left.toString() else if (elapsed <= TimerMachine.INSPECTION_DNF_MS) "+2" else "dnF"
}

@Composable
fun TimerDevice(m: AppModel, modifier: Modifier = Modifier, bleed: Boolean = false) {
    val s = m.timer
    // The text shown when idle. No solve gives "0.00", a DNF gives "dnF", and a PLUS2 result is
    // formatted with "+" added.
    val last = m.lastSolve()?.let {
        if (it.penalty == Penalty.DNF) {
            "dnF"
        } else {
            formatTime(it.result) + (if (it.penalty == Penalty.PLUS2) "+" else "")
        }
    } ?: "0.00"
    // a connected stackmat overrides the on-screen timer state
    val mat: StackmatPacket? = if (m.stackmat.enabled) m.stackmat.packet else null
    // The packet's running flag wins. With the stackmat enabled but no packet yet, running still
    // follows the on-screen state while raw stays "0.00".
    val running = mat?.running ?: (s is TimerMachine.State.Running)
    // With the stackmat enabled but no packet yet, this shows 0.00 and ignores the on-screen
    // state.
    val raw = if (m.stackmat.enabled) {
        mat?.let { formatTime(it.ms) } ?: "0.00"
    } else {
        readout(s, m.now, last)
    }
    // whole seconds only while running unless hundredths are wanted; pad single-digit seconds
    val text = when {
        // While running, the fraction is dropped, so the padding rule below never applies then.
        running && !m.runningHundredths -> raw.substringBefore('.')
        // Single-digit seconds get a leading zero to fill the four-digit display: "7.43" becomes
        // "07.43".
        Regex("^\\d\\.\\d\\d.*").matches(raw) -> "0$raw"
        else -> raw
    }
    val glass = Color(0xFFA9B7A1)
    val ink = Color(0xFF1A2316)

    // With bleed set, the corners are square and the padding shrinks from 14 dp to 6 dp.
    Column(
        modifier
            .clip(RoundedCornerShape(if (bleed) 0.dp else 18.dp))
            .background(Color(0xFF1B1D1C))
            .outline(Color(0xFF3A3D3B))
            .padding(if (bleed) 6.dp else 14.dp)
            .then(
                if (m.host.touchInput && !m.stackmat.enabled) {
                    // Touch timing is attached only when no stackmat is driving the display.
                    Modifier.pointerInput(Unit) {
                        // The handler is keyed on Unit, so it keeps running across recompositions.
                        // Each gesture makes exactly one press and then one release, in that
                        // order.
                        awaitEachGesture {
                            awaitFirstDown()
                            m.press()
                            // A cancelled gesture also releases, so the timer does not stay held
                            // when the pointer is lost.
                            waitForUpOrCancellation()
                            m.release()
                        }
                    }
                } else {
                    // A plain Modifier adds nothing, so no touch timing is attached.
                    Modifier
                }
            )
    ) {
        // weight(1f) gives the display all the height the lamp row leaves.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(glass)
                .outline(Color(0xFF0C0D0C), 2.dp)
                .padding(horizontal = 22.dp, vertical = 14.dp)
                .semantics {
                    // A polite live region announces changes without interrupting speech already
                    // in progress.
                    liveRegion = LiveRegionMode.Polite
                    // The spoken description uses "DNF" in place of the segment-style "dnF".
                    contentDescription = "timer " + text.replace("dnF", "DNF")
                }
        ) {
            SevenSegment(text, ink, ink.copy(alpha = 0.06f), Modifier.fillMaxSize(), "00.00")
            // MemoWalker is drawn only for a smart-cube run of a blind event while the timer is
            // running.
            if (m.smartRun && m.event.blind && s is TimerMachine.State.Running) {
                MemoWalker(m.memoMs == null, m.reducedMotion, ink)
            }
        }
        // Each lamp reads the packet flags when a packet exists and the TimerMachine state
        // otherwise, the same source split used for the readout.
        Row(
            Modifier.fillMaxWidth().padding(top = if (bleed) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The red lamp is lit while hands are down but not yet ready. The green lamp is lit
            // once ready or running.
            Lamp(
                Color(0xFFFF4D4D),
                if (mat != null) mat.handsDown && !mat.ready else s is TimerMachine.State.Holding,
            )
            Spacer(Modifier.width(8.dp))
            Lamp(
                Color(0xFF58E06F),
                if (mat != null) mat.ready || mat.running
                else s is TimerMachine.State.Ready || s is TimerMachine.State.Running,
            )
            // The weighted spacer pushes the stackmat label to the row's far end.
            Spacer(Modifier.weight(1f))
            if (m.stackmat.enabled) {
                // live chooses between the plain label and the no-signal label, so the user can
                // tell an enabled stackmat that sends nothing.
                BasicText(
                    if (m.stackmat.live) "stackmat" else "stackmat: no signal",
                    style = Rk.t.label.copy(color = Color(0xFF6A6F6C)),
                )
            }
        }
    }
}
