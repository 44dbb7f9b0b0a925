package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// -- Session picker box --------------------------------------------------------------------------

@Composable
fun SessionBox(m: AppModel, onPicked: () -> Unit = {}) {
    // Empty string means no mode override. It is not reset on selection, so a set value carries
    // over to whichever session becomes active.
    var mode by remember { mutableStateOf("") }
    val current = m.derived.session

    GroupBox("sessions") {
        val torrents = m.data.torrents
        if (torrents.isEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically)
            {
                Text("─", color = R.ink_muted)
                Spacer(Modifier.width(6.dp))
                Text("(no sessions)", color = R.ink_muted)
            }
        } else {
            for (t in torrents) {
                // The state lookup by hash may yield null for torrents with no stored session
                // state.
                val s = t.toSession(state = m.data.sessionStates[t.hash])

                // transient mode override for the active session
                val isActive = current?.id == s.id
                // Only the active row shows the override; other rows keep their own mode.
                val display = if (isActive && mode.isNotEmpty()) s.copy(mode = mode) else s

                Row(Modifier.fillMaxWidth().clickable {
                        // Clicking the already active row does nothing, so onPicked fires only
                        // when the selection changes.
                        if (!isActive) {
                            m.select(s.id)
                            onPicked()
                        }
                    }.padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp))
                {
                    if (isActive) Glyph(Glyphs.s_active, R.egg)
                    else Spacer(Modifier.width(10.dp))
                    Text(display.id.value, color = if (isActive) R.egg else R.coral)
                    Spacer(Modifier.weight(1f))
                    // cycling mode dot — click does NOT propagate to the row
                    Dot(display.mode) { next -> mode = next }
                    Glyph(display.status, display.status.color())
                }
                Spacer(Modifier.height(2.dp))
            }
        }
    }
}

@Composable
private fun Dot(m: String, onCycle: (String) -> Unit) {
    // melon=none, egg=plan, gold=work, amethyst=noun, cyan=smart
    val color = when(m){"plan"->R.egg "work"->R.gold "noun"->R.amethyst "smart"->R.cyan else->R.melon}
    // The dot only reports the next mode; the caller decides whether to store it.
    Text("●", color = color, modifier = Modifier.clickable { onCycle(cycleMode(m)) })
}
