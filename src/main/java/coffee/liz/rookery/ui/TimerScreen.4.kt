package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.Session

/**
 * FlowRow needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SessionBox(m: AppModel, current: Session?, onPicked: () -> Unit) {
    // "" means no form is open. Picking a session, tapping the open tab again, or finishing a form
    // resets it.
    var mode by remember { mutableStateOf("") }
    GroupBox("sessions") {
        // The session list scrolls once it outgrows 170dp.
        Column(Modifier.heightIn(max = 170.dp)) {
            LazyColumn {
                items(m.sessions) { s ->
                    Label(s.name, Modifier.fillMaxWidth().clickable { m.selectSession(s); mode = ""; onPicked() },
                        color = if (s.id == current?.id) Rk.c.acc else Rk.c.inkBright)
                }
            }
        }

        // manage: a tab row swaps each form in below it — new | rename | delete.
        Tabs(listOf("new", "rename", "delete"), mode, { it }, { mode = if (mode == it) "" else it },
            color = Rk.t.label)
        // With no current session, the delete and rename forms show nothing.
        when (mode) {
            "delete" -> if (current != null) {
                Column {
                    Label("${current.name} and its ${m.derived.sessionSolves.size} solves?",
                        color = Rk.c.bad)
                    Row {
                        RetroButton("yes, delete", { m.deleteSession(current); mode = "" })
                        Label(" · ", Modifier.padding(vertical = 4.dp), color = Rk.c.inkDim)
                        RetroButton("keep", { mode = "" })
                    }
                }
            }
            "rename" -> if (current != null) {
                // Keyed on the session id, so picking another session reseeds the draft with that
                // session's name instead of keeping the old draft.
                val nameState = remember(current.id) { mutableStateOf(current.name) }
                var name by nameState
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RetroField(name, { name = it }, Modifier.weight(1f),
                        placeholder = "session name",
                        onDone = { m.renameSession(current, name); mode = "" })
                    RetroButton("save", { m.renameSession(current, name); mode = "" },
                        enabled = name.isNotBlank())
                }
            }
            "new" -> FlowRow {
                // The draft lives on the model, so it survives closing the form. The keyboard
                // action checks for a blank name itself, since only the button is disabled.
                RetroField(m.newSessionName, { m.newSessionName = it }, Modifier.weight(1f),
                    placeholder = "session name", onDone = {
                        if (m.newSessionName.isNotBlank()) { m.createSession(m.newSessionName); mode = ""; onPicked() }
                    })
                RetroButton("create", { m.createSession(m.newSessionName); mode = ""; onPicked() },
                    enabled = m.newSessionName.isNotBlank())
            }
        }
    }
}
