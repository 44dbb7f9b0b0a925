/*
 * Renders one algorithm case for viewing and editing: the plan, the name, status tabs, the listed
 * algorithms, a custom-algorithm field and the setup line. Status and algorithm choice are written
 * straight to the repo. Custom text stays local until the use button saves it, and that button is
 * enabled only once a simulated 3x3 shows the text solves the case. chosen drives the highlight,
 * the plan and the setup line, so all three follow what the repo stores.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.puzzle.NxnCube

// Shows one algorithm case: its plan, its algorithm chooser, a field for a custom algorithm
// with a check, and the setup line.
@Composable
internal fun CaseDetail(model: AppModel, ac: AlgCase, status: AlgStatus, chosen: String) {
    val colors = Rk.c
    val type = Rk.t
    // Prefills the field when the chosen algorithm is not one of the case's own.
    var custom by remember(ac.id) { mutableStateOf(if (chosen in ac.algs) "" else chosen) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The plan is drawn for the chosen algorithm, at 120dp.
        CasePlan(ac, chosen, 120.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            BasicText("${ac.set.uppercase()} ${ac.name}", style = type.h1.copy(color = colors.ink, fontSize = 26.sp))
            Label(ac.group.lowercase(), color = colors.inkDim)
            // A status tab writes to the repo as soon as it is picked.
            Tabs(AlgStatus.entries, status, label = { it.name.lowercase() },
                onSelect = { model.repo.setAlgStatus(ac.id, it) })
        }
    }
    Hr()
    // The chosen algorithm is drawn in the accent colour, the others as links.
    ac.algs.forEach { a ->
        val isChosen = a == chosen
        // Picking the first listed algorithm stores null rather than its text, so the first entry
        // acts as the default.
        Label(
            a,
            style = type.mono.copy(fontSize = 15.sp),
            color = if (isChosen) colors.accent else colors.link,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { model.repo.setAlgChoice(ac.id, a.takeIf { it != ac.algs.first() }) }
                .padding(vertical = 4.dp),
        )
    }
    Gap(4.dp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Typing changes only local text; nothing is stored until use is pressed.
        RetroField(custom, { custom = it }, Modifier.weight(1f), "your own",
            style = type.mono.copy(fontSize = 14.sp),
            description = "your own algorithm for ${ac.name}")
        // Recomputed only when the text changes. Blank text is never valid, and any failure while
        // parsing or applying the moves yields false instead of crashing the screen.
        val valid = remember(custom) {
            // The blank check short-circuits, so blank text never reaches the simulation.
            custom.isNotBlank() && runCatching {
                // Applies the case's setup to a solved 3x3, then the cleaned custom moves, so
                // success means the custom algorithm undoes this case.
                val cube   = NxnCube(3).apply(ac.setup()).apply(AlgCase.clean(custom))
                // Stickers are six faces of nine, with index 4 as the centre. Face 2, for example,
                // spans 18..26 with centre 22, and it counts as solved when all nine match that
                // centre.
                val solved = (0 until 6).all { f ->
                    (0 until 9).all { cube.stickers[f * 9 + it] == cube.stickers[f * 9 + 4] }
                }
                // Also accept a result that is off by a final U turn.
                solved || listOf("U", "U2", "U'").any { u ->
                    val t = cube.copy().apply(u)
                    (0 until 6).all { f ->
                        (0 until 9).all { t.stickers[f * 9 + it] == t.stickers[f * 9 + 4] }
                    }
                }
            }.getOrDefault(false)
        }
        // Saves the cleaned text, the same form the hint below compares against.
        RetroButton("use", { model.repo.setAlgChoice(ac.id, AlgCase.clean(custom)) }, enabled = valid)
    }
    // The hint shows only for unsaved custom text that is not one of the listed algorithms.
    if (custom.isNotBlank() && custom !in ac.algs && chosen != AlgCase.clean(custom))
        Label("only saved if it solves this case", color = colors.inkDim, style = type.label)
    // The setup line is built from the chosen algorithm, custom or listed.
    Hr()
    Label("setup  ${ac.setup(chosen)}", style = type.mono.copy(fontSize = 13.sp), color = colors.inkDim)
}
