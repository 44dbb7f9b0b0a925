/*
 * Hosts the settings screen and owns the state its panes share: a coroutine scope, the sync path
 * draft seeded from the host, and the restart-notice flag. It hands all of these to settingsPanes
 * through one lambda. LocalNarrow chooses the layout. Narrow screens get a single scrolling column
 * with both panes at full width and stacked. Wider screens get a scrolling row with the two panes
 * side by side.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The settings screen lays its content out in a scrolling column on narrow
// widths and a scrolling row of two columns otherwise.
@Composable
fun SettingsScreen(m: AppModel) {
    // Work launched here is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Read once on first composition; later changes to m.host.syncFolder don't reset it.
    val syncPath = remember { mutableStateOf(m.host.syncFolder) }
    // This flag is false until apply is pressed in the sync folder row. Because it is remembered,
    // the restart notice stays up across recompositions while this screen is composed.
    val moved = remember { mutableStateOf(false) }
    val narrow = LocalNarrow.current
    // One lambda serves both layouts, so either arrangement shares the same state.
    val body: @Composable (Modifier, Modifier) -> Unit = { left, right ->
        settingsPanes(m, scope, syncPath, moved, narrow, left, right)
    }
    if (narrow) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Both panes get full width, so the right pane stacks below the left one, and
            // settingsPanes draws a rule between them because narrow is true.
            body(Modifier.fillMaxWidth(), Modifier.fillMaxWidth())
        }
    } else {
        // Two columns side by side, each capped at 560dp; the row scrolls as
        // a whole when it is taller than the screen.
        Row(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier.weight exists only in RowScope, so both modifiers are built here; equal
            // weights split the width evenly before the 560dp cap.
            body(
                Modifier.weight(1f).widthIn(max = 560.dp),
                Modifier.weight(1f).widthIn(max = 560.dp),
            )
        }
    }
}
