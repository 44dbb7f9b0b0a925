/*
 * Manages sessions. A height-capped, scrolling list picks a session, and a tab row opens the forms
 * for new, rename or delete. Which form is open is one string held in modeState. The helpers
 * sessionItems, deleteSessionAndClose, renameSessionSubmit and sessionModeButtons get the state
 * holder itself, so they can close the form when they finish. current defaults to the model's
 * session, and onPicked lets the caller react after a pick.
 */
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
fun SessionBox(m: AppModel, current: Session? = m.derived.session, onPicked: () -> Unit = {}) {
    // "" means no form is open. Picking a session, tapping the open tab again, or finishing a form
    // resets it.
    val modeState = remember { mutableStateOf("") }
    // The delegate reads and writes the same holder that is passed to the helpers.
    var mode by modeState
    GroupBox("sessions") {
        // The session list scrolls once it outgrows 170dp.
        Column(Modifier.heightIn(max = 170.dp)) {
            // A LazyColumn inside the capped column composes only the rows that are visible.
            LazyColumn {
                // Gets onPicked and modeState, so a pick can close any open form.
                sessionItems(m, current, onPicked, modeState)
            }
        }

        // manage: a tab row swaps each form in below it — new | rename | delete.
        Tabs(listOf("new", "rename", "delete"), mode, { it }, { mode = if (mode == it) "" else it },
            style = Rk.t.label)
        // With no current session, the delete and rename forms show nothing.
        when (mode) {
            "delete" -> if (current != null) {
                Column {
                    // The count comes from sessionSolves, for example "Main and its 12 solves?".
                    Label("${current.name} and its ${m.derived.sessionSolves.size} solves?",
                        color = Rk.c.bad)
                    Row {
                        // The helper gets modeState, so the confirmation closes after the delete.
                        RetroButton("yes, delete", { deleteSessionAndClose(current, m, modeState) })
                        Label(" · ", Modifier.padding(vertical = 4.dp), color = Rk.c.inkDim)
                        // keep only closes the form and changes nothing else.
                        RetroButton("keep", { mode = "" })
                    }
                }
            }
            "rename" -> if (current != null) {
                // Keyed on the session id, so picking another session reseeds the draft with that
                // session's name instead of keeping the old draft.
                val nameState = remember(current.id) { mutableStateOf(current.name) }
                // The draft lives in this remembered holder, so it survives recomposition until
                // the session id changes.
                var name by nameState
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Pressing submit on the keyboard calls the same helper as the save button.
                    RetroField(name, { name = it }, Modifier.weight(1f),
                        placeholder = "session name",
                        onSubmit = { renameSessionSubmit(current, nameState, m, modeState) })
                    // Disabled while the draft is blank, for example "   ".
                    RetroButton("save", { renameSessionSubmit(current, nameState, m, modeState) },
                        enabled = name.isNotBlank())
                }
            }
            "new" -> FlowRow {
                // One button per event; the model names the new session itself.
                sessionModeButtons(onPicked, m, modeState)
            }
        }
    }
}
