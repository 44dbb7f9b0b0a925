/*
 * Builds the scramble box: a header with the event title and a next button, then a card, then one
 * line with the previous scramble. The card is the smart-mode progress line only when smart mode
 * is active and known and the timer is not running. Otherwise it is the plain scramble. The
 * scramble length n sets the font size in both cases.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.timer.TimerMachine

// the scramble box: event title with a "next" button, the scramble card
// (or the smart-mode progress card), and the previous scramble.
@Composable
fun ScrambleBoxContent(m: AppModel, table: ColumnScope) {
    // scramble row
    val palette = Rk.c
    // The edge and padding match the cards below, so header and card line up.
    Row(Modifier.fillMaxWidth().edge(Rk.c, true).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take the spare width and pushes next to the end of the row.
        BasicText(m.event.title.lowercase(), Modifier.weight(1f), style = Rk.t.heading.copy(color = Rk.c.heading))
        RetroButton("next", { m.newScramble() })
    }

    // n is measured on the scramble text even in smart mode, where it only scales the fix tag.
    val code = m.scramble
    val n = code.length
    // smart mode card: the remaining moves, done ones dimmed and the current
    // one highlighted, shown while the timer isn't running.
    val smartLive = m.smartActive && m.smartKnown && m.timer !is TimerMachine.State.Running
    // Otherwise the plain scramble shows, sized by n with line height 1.35x: a 150-character
    // scramble gets 16sp text on 21.6sp lines, and its spoken description reads m.scramble as is.
    if (smartLive) {
        val fixColor = palette.gold
        val doneColor = palette.inkDim
        // sizes step down with scramble length: over 300 chars gives 13sp, 121 to 300 gives 16sp,
        // else 22sp. here it only sizes the "fix" tag, at 0.6x (16sp gives 9.6sp).
        val sz = if (n > 300) 13.sp else if (n > 120) 16.sp else 22.sp
        // smartPlan feeds only the spoken description; the visible line is built from
        // smartSequence.
        val st = m.smartPlan
        val progress = buildAnnotatedString {
            // Shown only while smartCorrected is set, before all the moves.
            if (m.smartCorrected) withStyle(SpanStyle(color = fixColor, fontSize = sz * 0.6f)) { append("fix  ") }
            for (i in m.smartSequence.indices) {
                // Two spaces between moves, with none before the first.
                if (i > 0) append("  ")
                when {
                    // done is checked before current, so a move that is both shows dimmed, not
                    // highlighted.
                    m.smartDone.contains(i) ->
                        withStyle(SpanStyle(color = doneColor.copy(alpha = 0.45f))) { append(m.smartSequence[i]) }
                    // A move that is neither done nor current gets the default ink from the text
                    // style.
                    i == m.smartCurrent ->
                        withStyle(SpanStyle(color = palette.accent, fontWeight = FontWeight.Bold)) { append(m.smartSequence[i]) }
                    else -> append(m.smartSequence[i])
                }
            }
            // an empty sequence shows "scrambled" in the good colour instead of moves.
            if (m.smartSequence.isEmpty()) withStyle(SpanStyle(color = palette.good)) { append("scrambled") }
        }
        // The card uses a fixed 22sp with 30sp lines, whatever the scramble length.
        BasicText(
            progress,
            Modifier.fillMaxWidth().edge(Rk.c, true).padding(10.dp)
                .semantics(mergeDescendants = false) {
                    // the spoken text reads smartPlan, not smartSequence: its first move and its
                    // count.
                    contentDescription = if (st.isEmpty()) "scrambled" else "next ${st[0]}, ${st.size} moves left"
                },
            style = Rk.t.mono.copy(color = palette.ink, fontSize = 22.sp,
                textAlign = TextAlign.Center, lineHeight = 30.sp),
        )
    } else {
    // an empty scramble becomes a single space, so the card still lays out one text line.
    BasicText(code.ifEmpty { " " },
        Modifier.fillMaxWidth().edge(Rk.c, true).padding(10.dp)
            .semantics(mergeDescendants = false) { contentDescription = "scramble: ${m.scramble}" },
        style = Rk.t.mono.copy(color = palette.ink,
            fontSize = if (n > 300) 13.sp else if (n > 120) 16.sp else 22.sp,
            lineHeight = (if (n > 300) 13.sp else if (n > 120) 16.sp else 22.sp) * 1.35f,
            textAlign = TextAlign.Center))
    }
    // Null when there is no earlier scramble, and then the line is omitted.
    val prev = m.previousScramble
    // kept to one ellipsized line so a long scramble never pushes the layout down.
    if (prev != null) BasicText("previous  $prev", Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        style = Rk.t.mono.copy(color = palette.inkDim, fontSize = 11.sp),
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}
