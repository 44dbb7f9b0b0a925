/*
 * Builds the two settings panes from one AppModel. The left column holds the timer, appearance,
 * sync folder, image search key, smart cube and stackmat options, and the right column holds the
 * BLD setup. Most controls show a model value and send changes back through a model method or a
 * toggle object built from m. The sync path draft and the moved flag are MutableStates owned by
 * the caller, so they persist across recompositions whichever layout the caller picks. Typing
 * edits only the draft, and apply copies it to the host and raises moved. Folder picking runs in
 * the caller's coroutine scope.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** settingsPanes — timer options on the left, BLD setup on the right. */
@Composable
internal fun settingsPanes(
    m: AppModel,
    scope: CoroutineScope,
    syncPath: MutableState<String>,
    moved: MutableState<Boolean>,
    narrow: Boolean,
    left: Modifier,
    right: Modifier,
) {
    // LEFT: timer options, appearance, sync, image search, cubes, stackmat
    Column(left, verticalArrangement = Arrangement.Top) {
        Heading("timer")
        // Each checkbox shows the model's current value and passes a tick to a toggle object built
        // from m, not to local state.
        Checkbox("WCA inspection", m.inspection, InspectionToggle(m))
        Checkbox("show hundredths while running", m.runningHundredths, RunningHundredthsToggle(m))
        Checkbox("sound", m.sound, SoundToggle(m))
        // Both test buttons call the model directly, so they can be pressed at any time while this
        // pane is shown.
        Row { RetroButton("test PB sound", { m.testChime() })
            Label(" · ", Modifier.padding(vertical = 4.dp), color = Rk.c.inkDim)
            RetroButton("test PB animation", { m.testParty() }) }
        Hr(); Heading("appearance")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("theme: ", color = Rk.c.inkDim)
            // Tabs lists every ThemeMode in declaration order, marks m.themeMode as the current
            // one and passes a pick to m.setTheme. The label lambda is a when expression with no
            // else branch, so a new ThemeMode entry will not compile until it gets a label here.
            Tabs(ThemeMode.entries, m.themeMode, {
                when (it) {
                    ThemeMode.SYSTEM -> "system"
                    ThemeMode.LIGHT -> "light"
                    ThemeMode.DARK -> "dark"
                }
            }, { m.setTheme(it) })
        }
        Checkbox("reduce motion", m.reducedMotion, ReducedMotionToggle(m))
        Hr(); Heading("sync folder")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typing edits only syncPath; the host's folder stays unchanged until apply is
            // pressed.
            RetroField(syncPath.value, { s -> syncPath.value = s },
                Modifier.weight(1f), style = Rk.t.mono.copy(fontSize = 13.sp), placeholder = "sync folder")
            Spacer(Modifier.width(6.dp))
            // The folder picker runs in a coroutine launched in scope, outside the click callback.
            RetroButton("browse", { scope.launch { SyncFolderPicker(m, syncPath).pickSyncFolder() } })
            // Enabled only while the typed path differs from the host's current sync folder.
            // Setting moved shows the restart notice below.
            RetroButton("apply", { m.host.syncFolder = syncPath.value; moved.value = true },
                enabled = syncPath.value != m.host.syncFolder)
        }
        // Nothing in these panes sets moved back to false, so the notice stays after apply even if
        // the path is edited again.
        if (moved.value) Label("Restart to apply.", color = Rk.c.gold)

        Hr(); Heading("image search")
        // The draft key lives only in this composition and reaches the model only when save is
        // pressed. Leaving the screen discards an unsaved draft.
        var braveKey by remember { mutableStateOf("") }
        // The stored key is never shown. Once one is set, the only action is removing it, which
        // passes null.
        if (m.braveKey != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("Brave key set (synced)  ")
                RetroButton("remove", { m.changeBraveKey(null) })
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each edit is trimmed, so leading or trailing whitespace never reaches
                // changeBraveKey.
                RetroField(braveKey, { s -> braveKey = s.trim() }, Modifier.weight(1f), description = "Brave Search API key",
                    placeholder = "Brave Search API key", style = Rk.t.mono.copy(fontSize = 13.sp))
                // Blank input cannot be saved. The draft is cleared after saving so the key text
                // doesn't stay in the field.
                RetroButton("save", { m.changeBraveKey(braveKey); braveKey = "" }, enabled = braveKey.isNotBlank())
            }
        }

        // The smart cube and stackmat sections are separate composables that read their own parts
        // of m. Each follows its own rule.
        Hr(); SmartCubes(m); Hr(); Stackmat(m)
    }
    // RIGHT: BLD setup

    Column(right, verticalArrangement = Arrangement.Top) {
        // In narrow layouts the panes are stacked, so a rule separates BLD setup from the options
        // above.
        if (narrow) Hr()
        // The right column holds only the BLD setup, whose contents come from m.
        BldSetup(m)
    }
}
