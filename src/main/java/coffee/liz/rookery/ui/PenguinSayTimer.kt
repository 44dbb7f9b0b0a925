package coffee.liz.rookery.ui

import kotlinx.coroutines.delay

/**
 * Clears the penguin mascot's speech bubble after a delay.
 *
 * @property ms How long, in milliseconds, to leave the bubble visible.
 * @property model The program state whose [AppModel.penguinSays] is cleared on expiry.
 */
internal class PenguinSayTimer(
    private val ms: Long,
    private val model: AppModel,
) {
    /**
     * Leave the bubble showing for [ms], then hide it.
     */
    suspend fun run() {
        delay(ms)
        model.penguinSays = null
    }
}
