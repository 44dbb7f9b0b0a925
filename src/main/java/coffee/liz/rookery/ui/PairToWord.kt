/*
 * Runs the pair-to-word drill. PairToWord keeps the batch, the start time, the reveal time, the
 * missed set and the recent list in remembered state, and routes keys to pairToWordReveal and
 * pairToWordNext. pairToWordNewBatch asks BldModel.pick for prefixed pair keys, never repeating a
 * pair within one batch, and passes along the recent list. Each round is reveal, then next. Next
 * records each pair's result and time, appends the batch to recent and stores a new batch, which
 * resets the keyed per-batch state.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key

import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.Puzzles

/**
 * Also matches the number keys One to Three, which are the only keys that toggle a missed word.
 */
private const val PAIR_TO_WORD_BATCH = 3

/** Letter-pair-to-word drill: a batch of pairs is shown, Space or Enter reveals, the number keys
 *  toggle which ones were missed, and Space or Enter again records the results and starts the
 *  next batch. */
@Composable
internal fun PairToWord(m: AppModel) {
    val bld = m.bld
    // Only pairs that have a primary word are drilled.
    val pairs = m.derived.pairs.filterValues { it.primary != null }
    // Sorting gives pick the candidates in a fixed order for any given set of pairs.
    val keys = remember(pairs.keys) { pairs.keys.sorted() }
    if (keys.isEmpty()) { Label("no letter pairs yet"); return }
    // Remembered without keys, so it outlives every batch; nothing in this file removes entries
    // from it, it is only appended to.
    val recent = remember { mutableStateListOf<String>() }
    val narrow = LocalNarrow.current
    val cubeMapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val cubeColors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    // Recomputed only when bld.setup changes, while the mapping and the colours are built once.
    val solvedCube = remember(bld.setup) { cubeMapping.state(bld.setup.solvedColors) }
    // How many words appear at once: up to 3 on wide, 1 when narrow.
    val perBatch = if (narrow) 1 else PAIR_TO_WORD_BATCH

    // The first batch is built once on entry. Later batches replace it only through
    // pairToWordNext, so a change of perBatch takes effect from the next batch.
    val batchState = remember { mutableStateOf(pairToWordNewBatch(bld, perBatch, keys, recent)) }
    val batch by batchState
    // The timer, the reveal and the missed set are keyed on the batch and on how many pairs were
    // drilled, so assigning a new batch resets all three, even one equal to the last.
    val startedState = remember(batch, recent.size) { mutableLongStateOf(monoMillis()) }
    val revealedState = remember(batch, recent.size) { mutableStateOf<Long?>(null) }
    val revealedAfter by revealedState
    val missed = remember(batch, recent.size) { mutableStateListOf<String>() }
    fun reveal() = pairToWordReveal(revealedState, startedState)
    fun next() = pairToWordNext(missed, bld, recent, revealedState, startedState, batchState, perBatch, keys)
    val onKey = fun(k: Key) = when {
        revealedAfter == null && (k == Key.Spacebar || k == Key.Enter) -> { reveal(); true }
        revealedAfter != null && (k == Key.Enter || k == Key.Spacebar) -> { next(); true }
        // Toggle which words were missed.
        revealedAfter != null && k in listOf(Key.One, Key.Two, Key.Three) -> {
            // Keys past the batch length find no word and do nothing, as with 1 word when narrow.
            batch.getOrNull(listOf(Key.One, Key.Two, Key.Three).indexOf(k))?.let { w ->
                if (w in missed) missed.remove(w) else missed.add(w)
            }
            true
        }
        else -> false
    }
    KeyBox(batch, onKey, Modifier.fillMaxSize()) {
        pairToWordContent(pairs, batchState, missed, revealedState, recent, startedState, bld, perBatch, keys,
            narrow, solvedCube, cubeColors, cubeMapping, m)
    }
}

/**
 * The count is capped by the number of keys: for example, perBatch 3 with only 2 keys makes at
 * most 2 picks.
 */
internal fun pairToWordNewBatch(bld: BldModel, perBatch: Int, keys: List<String>, recent: List<String>): List<String> = buildList {
    repeat(perBatch.coerceAtMost(keys.size)) {
        // Pairs already in the list being built are left out, so one batch never repeats a
        // pair, and the "p2w:" prefix keeps these keys apart from other drills. A null pick
        // just leaves the batch shorter.
        bld.pick(keys.filter { it !in this }.map { "p2w:$it" }, recent)?.removePrefix("p2w:")?.let(::add)
    }
}

internal fun pairToWordReveal(revealedState: MutableState<Long?>, startedState: MutableLongState) {
    var revealedAfter by revealedState
    val started by startedState
    // Assigns only while the time is still null, so a second reveal keeps the first measured time.
    if (revealedAfter == null) revealedAfter = monoMillis() - started
}

internal fun pairToWordNext(
    missed: SnapshotStateList<String>, bld: BldModel, recent: SnapshotStateList<String>,
    revealedState: MutableState<Long?>, startedState: MutableLongState, batchState: MutableState<List<String>>,
    perBatch: Int, keys: List<String>,
) {
    val revealedAfter by revealedState
    val started by startedState
    var batch by batchState
    // One timing shared across the batch (they're seen together). Once revealed, the time is
    // the one measured at reveal, so waiting afterwards doesn't inflate the sample.
    val ms = (revealedAfter ?: (monoMillis() - started)) / batch.size
    // got is true unless the pair was toggled into missed; each pair is recorded and tallied
    // exactly once.
    batch.forEach { p -> val got = p !in missed; bld.record("p2w:$p", got, ms); bld.tally(got) }
    // recent is extended before the new batch is picked, so pick already sees the pairs just
    // drilled.
    recent.addAll(batch.map { "p2w:$it" })
    // The new batch and the grown recent list both change PairToWord's remember keys, so a fresh
    // start time, reveal and missed set follow.
    batch = pairToWordNewBatch(bld, perBatch, keys, recent)
}
