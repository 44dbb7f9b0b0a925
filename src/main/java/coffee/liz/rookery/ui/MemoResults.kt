/*
 * Builds the memo results view. marked renders letters in pairs with one position highlighted.
 * MemoResults shows an overall verdict, a table per piece type drawn by memoResultRow, and a
 * parity line for the scrambled state.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer

// Letters in pairs, with the letter at `mark` highlighted; a mark past the end shows a placeholder.
@Composable
internal fun marked(letters: String, mark: Int?) = buildAnnotatedString {
    val hot = SpanStyle(
        color = Rk.c.accent,
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline,
    )
    // Empty text with no mark shows "nothing". Empty text with a mark falls through and shows only
    // the "__" slot.
    if (letters.isEmpty() && mark == null) {
        append("nothing"); return@buildAnnotatedString
    }
    for (i in letters.indices) {
        // A space goes before every even index except 0, so letters read in pairs: "ABCDE" shows
        // as "AB CD E".
        if (i > 0 && i % 2 == 0) append(' ')
        val c = letters[i]
        // Only the letter at mark is styled; with a null mark, or a mark outside the text, no
        // letter is.
        if (mark != null && i == mark) withStyle(hot) { append(c) } else append(c)
    }
    // A mark at or past the end shows a "__" slot for the next letter rather than highlighting
    // one.
    if (mark != null && mark >= letters.length) {
        append(' ')
        withStyle(hot) { append("__") }
    }
}

@Composable
internal fun MemoResults(
    results: List<TypeResult>,
    setup: BldSetup,
    tracer: Tracer,
    state: IntArray?,
) {
    // all() is true on an empty list, so no results shows "solved".
    val solved = results.all { it.recallSolves }
    Heading(if (solved) "solved" else "DNF")
    for (r in results) {
        // Every type other than CORNER is labelled edges, which matches idx.
        val name = if (r.type == PieceType.CORNER) "corners" else "edges"
        Table(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            memoResultRow(r, r.traceMistake, name, setup)
        }
    }
    // Parity is judged from the corner trace of the state only, and the line is skipped when there
    // is no state.
    if (state != null) {
        // hasParity is given the corner targets traced from the scrambled state, not the letters
        // the user typed.
        Label(
            if (tracer.hasParity(tracer.trace(state, PieceType.CORNER))) "parity" else "no parity",
            color = Rk.c.inkDim,
            style = Rk.t.label,
        )
    }
}
