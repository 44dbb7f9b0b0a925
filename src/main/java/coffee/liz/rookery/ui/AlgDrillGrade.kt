/*
 * Holds the state steps behind the algorithm drill's keys and buttons, working on state objects
 * the drill screen remembers and passes in. Revealing fixes the answer time once. Grading records
 * the outcome and the tally in the BLD model, appends the case to the recent list, restarts the
 * timer and stores the next pick in current, which the screen reads when it recomposes.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.monoMillis

/**
 * State helpers for the algorithm drill: the delayed reveal of the answer and
 * the grading step that records a result and picks the next case.
 */

/** Threshold, in seconds, handed to the record call. */
private const val ALG_GRACE_SECONDS = 4L

/**
 * Records one result for [c] and picks the next case. The time recorded is the
 * moment the answer was revealed, or the time elapsed so far if it never was.
 */
internal fun algDrillGrade(
    m: AppModel,
    c: AlgCase,
    recent: SnapshotStateList<String>,
    ids: List<String>,
    shownAfter: MutableState<Long?>,
    started: MutableLongState,
    current: MutableState<String?>,
    ok: Boolean,
) {
    // Example: started at 10000 ms and graded at 13500 ms with no reveal gives 3500; a reveal at
    // 2100 keeps 2100 however late the grade comes.
    val elapsed = shownAfter.value ?: (monoMillis() - started.longValue)
    // Grace goes in milliseconds: 4 * 1000 = 4000, matching elapsed.
    m.bld.record("alg:${c.id}", ok, elapsed, ALG_GRACE_SECONDS * 1000)
    // The tally gets the same outcome right after the per-case record.
    m.bld.tally(ok)
    // Added before pick, so the pick sees the case just graded.
    recent += "alg:${c.id}"
    // Both values are reset by hand because `pick` may return the same id. In that case the
    // `remember(current.value)` keys stay the same and would not restart the timer.
    shownAfter.value = null
    // The next case, even the same one, is timed from this moment.
    started.longValue = monoMillis()
    // Holds the bare case id, or null when pick finds none.
    current.value = m.bld.pick(ids, recent)?.removePrefix("alg:")
}

/** Notes how long after the start the answer was first shown. */
internal fun algDrillReveal(shownAfter: MutableState<Long?>, started: MutableLongState) {
    // Only the first reveal counts; later ones keep that time.
    if (shownAfter.value == null) shownAfter.value = monoMillis() - started.longValue
}

/** The time the answer was first shown after, or null while it is hidden. */
internal fun algDrillShownAfter(shownAfter: MutableState<Long?>): Long? = shownAfter.value
