/*
 * Maps key-down events to drill actions. While algDrillShownAfter returns null, Space or Enter
 * calls algDrillReveal. Once it returns non-null, Space or Enter calls algDrillGrade with true,
 * and X or Backspace calls it with false. Matched keys return true; anything else returns false.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import coffee.liz.rookery.algs.AlgCase

/**
 * Implements a function type, so an instance can be passed wherever a key-event callback is
 * expected, with all drill state supplied through the constructor's holders.
 */
class AlgDrillKeyHandler(
    private val shownAfter: MutableState<Long?>,
    private val started: MutableLongState,
    private val model: AppModel,
    private val algCase: AlgCase,
    private val recent: SnapshotStateList<String>,
    private val ids: List<String>,
    private val current: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown) {
            // Each branch returns, so a single press either reveals or grades, never both.
            if (algDrillShownAfter(shownAfter) == null && (e.key == Key.Spacebar || e.key == Key.Enter)) {
                algDrillReveal(shownAfter, started)
                return true
            }
            if (algDrillShownAfter(shownAfter) != null && (e.key == Key.Spacebar || e.key == Key.Enter)) {
                algDrillGrade(model, algCase, recent, ids, shownAfter, started, current, true)
                return true
            }
            if (algDrillShownAfter(shownAfter) != null && (e.key == Key.X || e.key == Key.Backspace)) {
                algDrillGrade(model, algCase, recent, ids, shownAfter, started, current, false)
                return true
            }
        }
        return false
    }
}
