/*
 * Grades one word-to-pair answer and schedules the next card. It also builds random scrambles.
 * Grading sets the verdict first, then records the answer with the scheduler under its "w2p:" key
 * and tallies it. A coroutine then waits, adds the key to recent and sets current to the next
 * pick, which resets the card's state in WordToPair.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.srs.Grade
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun wordToPairAnswer(pairs: Map<String, LetterPair>, word: String, bld: BldModel, scope: CoroutineScope, verdict: MutableState<Pair<Boolean, Grade>?>, current: MutableState<String>, started: MutableLongState, recent: SnapshotStateList<String>, keys: List<String>, guess: String?) {
    // Once a verdict is set, later answers are ignored, so one prompt is never recorded or tallied
    // twice.
    if (verdict.value != null) return
    // The prompt's own pair is right, as is any pair whose primary word matches the prompt.
    val right = when (guess) {
        // Tab gives up, so the answer is always wrong.
        null -> false
        // The typed letters equal the prompt's own pair key.
        current.value -> true
        else -> pairs[guess]?.primary?.equals(word, ignoreCase = true) == true
    }
    // The time passed to record runs from when the card appeared to now, in monotonic
    // milliseconds. The Grade that record returns is kept beside the right-or-wrong flag for
    // display.
    verdict.value = right to bld.record(
        "w2p:${current.value}", right, monoMillis() - started.longValue, 2_000L,
    )
    bld.tally(right)
    scope.launch {
        // A wrong answer stays on screen three times as long as a right one: 1,800 ms against 600
        // ms.
        delay(if (right) 600L else 1_800L)
        // The answered key joins recent before pick runs.
        recent.add("w2p:${current.value}")
        // current.value still holds the graded key here, because the verdict blocks any further
        // answer during the delay. The non-null assertion relies on keys being non-empty.
        current.value = bld.pick(keys.map { "w2p:$it" }, recent)!!.removePrefix("w2p:")
    }
}

/**
 * Builds a 25-move scramble from random face turns, never turning the same
 * face twice in a row.
 */
internal fun randomScramble(rng: Random = Random.Default): String {
    // Only an immediate repeat is blocked, so "R L R" can occur.
    val faces = "URFDLB"
    val suffix = listOf("", "'", "2")
    val out = ArrayList<String>()
    var lastFace = -1
    while (out.size < 25) {
        // With a seeded Random the sequence is reproducible; TracerTest relies on this with
        // Random(3).
        val face = rng.nextInt(6)
        // A repeated face is rerolled without adding a move, so the output always has exactly 25
        // moves.
        if (face != lastFace) {
            lastFace = face
            out += faces[face] + suffix[rng.nextInt(3)]
        }
    }
    return out.joinToString(" ")
}
