/*
 * Renders one piece type's block of the memo results: a header with the type name and its status,
 * the traced and recalled letters with one position marked, and a verdict column. The verdict and
 * the status both come from whether the recall solves and from the trace mistake passed in.
 * Positions are shown as the scheme's letter plus the sticker name.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.Tracer

@Composable
internal fun ColumnScope.memoResultRow(r: TypeResult, traceErr: Tracer.Mistake?, name: String, setup: BldSetup) {
    val solveOk = r.recallSolves
    // Branch order matters: a solving recall is judged first, and an index past the traced text
    // must be caught before the per-target branches.
    val verdict = when {
        // Nothing to report when both the recall and the trace are right.
        solveOk && traceErr == null -> ""
        solveOk -> "Recall solves; trace had an error."
        // firstDiff is zero-based, so index 2 reads as target 3; a null firstDiff shows as target
        // 1.
        traceErr == null -> "Recall differs from trace at target ${(r.firstDiff ?: 0) + 1}."
        // An index at or beyond the traced length means the trace stopped early rather than naming
        // a wrong letter.
        traceErr.index >= r.traced.length -> {
            // With no expected position, the verdict is just "Trace incomplete."
            val next = traceErr.expected?.let { memoResultsLetter(setup, r, it) }
            "Trace incomplete" + if (next != null) "; next target $next." else "."
        }
        // The trace sent a target onto a piece that was already solved. The index is zero-based,
        // so index 4 reads as target 5.
        traceErr.brokeIntoSolved -> "Target ${traceErr.index + 1} is on a solved piece."
        else -> "Target ${traceErr.index + 1} should be ${traceErr.expected?.let { memoResultsLetter(setup, r, it) }}."
    }
    Row {
        HeaderCell(name, weight = 1f)
        // A solving recall shows "ok" even when the trace had an error.
        HeaderCell(if (solveOk) "ok" else if (traceErr == null) "memory error" else "tracing error", weight = 1f)
    }
    Row(modifier = Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
        Label("traced ", modifier = Modifier.width(64.dp), color = Rk.c.inkDim)
        // The trace mistake's index is marked; an index past the traced text shows a highlighted
        // "__" slot instead.
        Label(marked(r.traced, traceErr?.index), style = Rk.t.mono)
    }
    Row(modifier = Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
        Label("recalled ", modifier = Modifier.width(64.dp), color = Rk.c.inkDim)
        // The first difference from the trace is marked only when the recall fails.
        Label(marked(r.recalled, if (solveOk) null else r.firstDiff), style = Rk.t.mono)
    }
    Column(
        modifier = Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Empty only when recall solves and the trace has no error.
        if (verdict.isNotEmpty()) {
            Label(verdict, color = if (solveOk) Rk.c.ink else Rk.c.bad)
        }
        // Pieces left unsolved after replaying the recall are listed only for a failing recall.
        if (!solveOk && r.leftWrong.isNotEmpty()) {
            Label(
                "unsolved: " + r.leftWrong.joinToString(", "),
                color = Rk.c.inkDim, style = Rk.t.label,
            )
        }
        // Each parse error from the trace or the recall shows on its own line in gold.
        r.typos.forEach { t -> Label(t, color = Rk.c.gold, style = Rk.t.label) }
    }
}

// A position as its letter in the scheme, followed by its sticker name in brackets.
private fun memoResultsLetter(setup: BldSetup, r: TypeResult, pos: Int) = "${setup.scheme.letter(r.type, pos)} " +
    "(${Cube3.stickerName(r.type, pos)})"
