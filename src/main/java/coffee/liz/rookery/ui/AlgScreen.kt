/*
 * Shows the algorithm cases of one chosen set, coloured by status, either as a clickable grid
 * beside a detail pane or as a drill view. Status and preferred algorithm come from preferences
 * that are reloaded whenever the store's version flow emits. The same two lookup functions feed
 * the header counts, the grid, the detail pane and the drill.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgSets
import coffee.liz.rookery.algs.AlgStatus

/** Algorithm browser for a set: grouped case grid with a per-case detail pane, or a drill mode. */
@Composable
fun AlgScreen(m: AppModel) {
    var set by remember { mutableStateOf(AlgSets.names.first()) }
    var drilling by remember { mutableStateOf(false) }           // cases boxes ⇄ drill mode
    // Keyed on the set, so switching sets drops the old selection and the detail pane falls back
    // to its placeholder.
    var selected by remember(set) { mutableStateOf<String?>(null) }
    val version by m.repo.store.version.collectAsState()
    // Collecting the version makes the screen recompose on store changes, and the preferences map
    // is re-read only when that version differs, not on every recomposition.
    val prefs = remember(version) { m.repo.algPrefs() }
    val cases = AlgSets.cases(set)

    // Saved status / preferred algorithm for a case, from the loaded preferences
    fun status(c: AlgCase): AlgStatus = prefs[c.id]?.first ?: AlgStatus.NEW
    fun alg(c: AlgCase): String = prefs[c.id]?.second ?: c.alg

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Tabs(AlgSets.names, set, { it.uppercase() }, { set = it })
            Label("     ", color = Rk.c.inkDim)
            Tabs(listOf(false, true), drilling, { if (it) "drill" else "cases" }, { drilling = it })
            Spacer(Modifier.weight(1f))
            // Header tallies, for example 3 known and 5 learning out of 21 cases; other statuses
            // count only in the total.
            val known = cases.count { status(it) == AlgStatus.KNOWN }
            val learning = cases.count { status(it) == AlgStatus.LEARNING }
            Label("$known known · $learning learning · ${cases.size}", color = Rk.c.inkDim, style = Rk.t.label)
        }
        Gap(6.dp)

        if (drilling) {
            // The drill gets the same lookup functions, so it sees the preferences loaded here;
            // returning from the Column lambda skips the grid and detail panes.
            AlgDrill(m, cases, ::status, ::alg)
            return@Column
        }
        Panes {
            Column(Modifier.main().verticalScroll(rememberScrollState())) {
                // groupBy keeps groups in the order their first case appears, and cases keep set
                // order within each group.
                cases.groupBy { it.group }.forEach { (group, inGroup) ->
                    Label(group.lowercase(), color = Rk.c.heading, style = Rk.t.heading)
                    FlowRow(
                        modifier = Modifier.padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        inGroup.forEach { c ->
                            val st = status(c)
                            val isSel = selected == c.id
                            // Fill shows status and a thicker heading-coloured border marks the
                            // selection; clicking only selects and changes no status.
                            Box(
                                Modifier
                                    .background(when (st) {
                                        AlgStatus.KNOWN -> Rk.c.ok.copy(alpha = 0.30f)
                                        AlgStatus.LEARNING -> Rk.c.warn.copy(alpha = 0.35f)
                                        else -> Rk.c.panel
                                    })
                                    .border(if (isSel) 2.dp else 1.dp, if (isSel) Rk.c.heading else Rk.c.border)
                                    .clickable { selected = c.id }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                            ) { Label(c.id, color = Rk.c.ink) }
                        }
                    }
                }
            }
            Column(Modifier.side(400.dp).sideScroll()) {
                // A null selection, or an id not in the current set, shows the placeholder instead
                // of details.
                val cse = cases.find { it.id == selected }
                if (cse == null) Label("no case selected", color = Rk.c.inkDim)
                else CaseDetail(m, cse, status(cse), alg(cse))
            }
        }
    }
}
