/*
 * Shows the stackmat settings and live readout: an enable checkbox, a tab for each audio input,
 * any error, and, while enabled, either the decoded timer packet or the input level. Changes go to
 * the stackmat model through change and chooseInput.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.formatTime

@Composable
internal fun Stackmat(m: AppModel) {
    val s = m.stackmat
    Heading("stackmat")
    Checkbox("use stackmat", s.enabled, { s.change(it) })
    // null stands for the system default input
    val names: List<String?> = remember { listOf(null) + m.host.audioInputs() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("input: ", color = Rk.c.inkDim)
        // A saved input that is no longer among the listed devices selects no tab instead of a
        // stale one.
        Tabs(names, s.input.takeIf { it in names }, { it ?: "default" }, { s.chooseInput(it) }, style = Rk.t.label)
    }
    s.error?.let { Label(it, color = Rk.c.bad) }
    // The readout shows only while enabled. The packet is used only while live is true, and
    // otherwise the raw level is shown.
    if (s.enabled) {
        val p = s.packet
        // Running beats ready, which beats hands down, when several flags are set. A level of 0.42
        // shows as 42.
        Label(
            if (s.live && p != null)
                "signal ok  ·  ${formatTime(p.ms)}  ·  ${if (p.running) "running" else if (p.ready) "ready" else if (p.handsDown) "hands down" else if (p.status == 'S') "stopped" else "reset"}"
            else "no signal  ·  level ${(s.level * 100).toInt()}",
            color = if (s.live) Rk.c.ink else Rk.c.gold, style = Rk.t.mono.copy(fontSize = 13.sp)
        )
    }
}
