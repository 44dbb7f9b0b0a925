/*
 * Lays out one batch of the pair-to-word drill: a table for each pair in the batch, then a bottom
 * row that either reveals the words or shows the elapsed time and moves on. All state belongs to
 * the caller and comes in as Compose state holders. This code reads the batch and revealedAfter,
 * and adds to or removes from missed. Reveal and next are handed to pairToWordReveal and
 * pairToWordNext. A null revealedAfter means the batch is still hidden. Once it holds a value,
 * that value is the time passed to formatTime, and the tables can be tapped to toggle a miss.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.PuzzleState
import kotlin.random.Random

// Content of the pair-to-word screen: a column with a row of pair tables, a gap, and a row
// that shows either the reveal button or the time with the next button.
@Composable internal fun pairToWordContent(pairs: Map<String, LetterPair>, batch: MutableState<List<String>>, missed: SnapshotStateList<String>, revealedAfter: MutableState<Long?>, recent: SnapshotStateList<String>, started: MutableLongState, bld: BldModel, perBatch: Int, keys: List<String>, narrow: Boolean, solvedCube: PuzzleState, cubeColors: List<Color>, cubeMapping: CubeMapping, m: AppModel) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Weight 1 lets the tables fill the height left over after the gap and the button row.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            pairToWordBatch(batch).forEachIndexed { i, p ->
                val pair = pairs[p]
                // missed is a snapshot list, so adding or removing a pair recomposes this table
                // and flips its miss styling.
                val flagged = p in missed
                // Keyed on the pair and the setup, so the randomly chosen cube piece stays the
                // same across recompositions and is picked again only when either changes.
                val cubePiece = remember(p, bld.setup) { pairOnCube(bld.setup, p, Random) }
                // Every table reads the same revealedAfter, so one reveal unlocks the taps on all
                // tables at once.
                val revealed = pairToWordRevealedAfter(revealedAfter) != null
                // Tapping a table toggles its pair in the missed list, but only after the reveal.
                // Narrow layouts split the width evenly; wide ones use a fixed 280dp per table.
                Table(Modifier.then(if (narrow) Modifier.weight(1f) else Modifier.width(280.dp)).fillMaxHeight().clickable(enabled = revealed) { if (flagged) missed.remove(p) else missed.add(p) }) {
                    // The whole revealedAfter holder is passed on, so the table reads it itself
                    // and hides its words until the reveal.
                    pairToWordPairTable(p, cubePiece, solvedCube, cubeColors, cubeMapping, pair, m, flagged, narrow, i, revealedAfter)
                }
            }
        }
        // This row sits below the weighted tables, so it keeps its natural height at the bottom.
        Gap(6.dp)
        // Until revealed only the reveal button shows; afterwards the elapsed time and the next
        // button replace it.
        Row(verticalAlignment = Alignment.CenterVertically) { if (pairToWordRevealedAfter(revealedAfter) == null) RetroButton("reveal", onClick = { pairToWordReveal(revealedAfter, started) }) else { val t = Rk.t; Label(formatTime(pairToWordRevealedAfter(revealedAfter)!!) + "  ", color = Rk.c.inkDim, style = t.mono); RetroButton("next", onClick = { pairToWordNext(missed, bld, recent, revealedAfter, started, batch, perBatch, keys) }) } }
    }
}

/**
 * Reads .value during composition, so a new batch recomposes the row of tables.
 */
private fun pairToWordBatch(batch: MutableState<List<String>>) = batch.value

/**
 * The else branch of the button row runs only when this is non-null, which is why its !! is
 * reached only with a time.
 */
private fun pairToWordRevealedAfter(revealedAfter: MutableState<Long?>) = revealedAfter.value
