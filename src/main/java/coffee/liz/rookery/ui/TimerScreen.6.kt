package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve

@Composable
private fun SolveTable(
    m: AppModel,
    solves: List<Solve>,
    results: List<Any>,
    list: LazyListState,
) {
    Table(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            HeaderCell("#", 0.7f)
            HeaderCell("time", 1.4f)
            HeaderCell("ao5", 1.3f)
            HeaderCell("ao12", 1.3f)
        }
        // The list is still composed when empty, so the header and this label show together.
        if (solves.isEmpty()) Label(
            "no solves",
            Modifier.padding(6.dp),
            color = Rk.c.inkDim
        )
        LazyColumn(state = list) {
            val n = solves.size
            // Newest first
            itemsIndexed(
                solves.asReversed(),
                key = { _, s -> s.id },
            ) { i, s ->
                val j = n - 1 - i
                // results holds four slots per solve in chronological order: 4*j is ao5, 4*j+1 is
                // ao12, 4*j+2 is the detail text. getOrNull lets a short list show an empty
                // average.
                val ao5 = results.getOrNull(4 * j)?.let { getResult(it) }
                val ao12 = results.getOrNull(4 * j + 1)?.let { getResult(it) }
                // Each row has its own popup flag, so opening one solve leaves the others closed.
                var popup by remember { mutableStateOf(false) }
                Row(Modifier.fillMaxWidth().clickable { popup = true }) {
                    CellLabel("${n - i}", 0.7f)
                    CellLabel(fmtClock(s.time), 1.4f, strong = s.pen.dnf,
                        color = when (s.pen) {
                            Penalty.dnf -> Rk.c.result
                            Penalty.plus2 -> Rk.c.warn
                            else -> Rk.c.ink
                        })
                    CellLabel(ao5.fmt(), 1.3f, color = Rk.c.ink)
                    CellLabel(ao12.fmt(), 1.3f, color = Rk.c.ink)
                }

                if (popup) {
                    Modal({ popup = false }, title = "solve #${j + 1}") {
                        s.scramble?.let {
                            Label(it)
                            NewLine(2)
                        }
                        // This is slot 4*j+2, the BBCode detail text for this solve.
                        BBCodeRender(results[4 * j + 2] as String)
                        NewLine(2)
                        if (s.comment != "") {
                            BBCodeRender(s.comment)
                            NewLine(2)
                        }
                        Label("c = comment")
                        Label("^ = edit     x = ban")
                        Label("escape = back")
                    }
                }
            }
        }
    }
}

@Composable
private fun ScrambleBox (m: AppModel) {
    Table(Modifier.fillMaxWidth()) {
        TableRow { CellLabel(m.scramble.text ?: "no scramble", weight = 1.0f) }
        headerRow {
            HeaderCell("[0]", 0.7f)
            HeaderCell("[1]", 0.7f)
            HeaderCell("[2]", 0.7f)
            HeaderCell("[3]", 0.7f)
            HeaderCell("[4]", 0.7f)
            HeaderCell("[5]", 0.7f)
            HeaderCell("copy", 0.7f)
        }
        TableRow {
            CellReaction(m.scramble::reroll, "reroll", 0.7f, key = 'r')
            CellReaction(m.scramble::nextScramble, "next", 0.7f, key = 'n')
            CellReaction(m.scramble::skip, "skip", 0.7f, key = 's')
            CellReaction({ TODO() }, "bad", 0.7f, key = 'b')
            CellReaction({ TODO() }, "example", 0.7f, key = 'e')
            CellReaction({ TODO() }, "preview", 0.7f, key = '?')
            CellReaction({ copyToClipboard(
                "[b][i]current scramble[/i][/b]\n${m.scramble.text ?: "(no scramble)"}")
            }, "copy", 0.7f)
        }
    }
}
