/*
 * Runs the penguin's animation loop forever: on each tick it picks an animation for the mood,
 * waits, and advances the frame counter that the caller's views read. The loop ends only when its
 * coroutine is cancelled, since delay is the one suspension point. stillMillis and peckBursts are
 * local, so each new call, such as for a different mood, starts them at zero.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.random.Random

internal suspend fun runPenguinAnimation(
    mood: Mood,
    reducedMotion: Boolean,
    frame: MutableIntState,
    anim: MutableState<PenguinAnim>,
) {
    // Only ever grows, so after 40 s of a FREE run the penguin sleeps for the rest of that run.
    var stillMillis = 0L
    // Counts the PECK ticks still left in the current burst.
    var peckBursts = 0
    while (true) {
        anim.value =
            when (mood) {
                Mood.READY -> PenguinAnim.ALERT
                // Alternates between ALERT and IDLE each tick by frame parity.
                Mood.HAPPY -> if (reducedMotion || frame.intValue % 2 == 0) PenguinAnim.ALERT else PenguinAnim.IDLE
                Mood.SAD -> PenguinAnim.TIRED
                // FREE with reduced motion skips this branch and falls through to the steady IDLE.
                Mood.FREE if !reducedMotion -> when {
                    stillMillis > 40_000 -> PenguinAnim.SLEEP
                    peckBursts > 0 -> {
                        peckBursts--
                        PenguinAnim.PECK
                    }

                    else -> {
                        // About a 1 in 60 chance per tick; a burst then shows 8 PECK frames,
                        // roughly 8 × 180 ms ≈ 1.4 s.
                        if (stillMillis > 5_000 && Random.nextInt(60) == 0) peckBursts = 8
                        PenguinAnim.IDLE
                    }
                }

                else -> PenguinAnim.IDLE // other moods, or reduced motion: steady
            }
        // Sleep frames advance more slowly, and stillMillis grows by whichever tick was used, so
        // it tracks elapsed loop time.
        val tick = if (anim.value == PenguinAnim.SLEEP) 700L else 180L
        // delay suspends, so a cancelled coroutine stops the loop here.
        delay(tick)
        stillMillis += tick
        // frame keeps counting across animation changes, and HAPPY reads its parity.
        frame.intValue += 1
    }
}
