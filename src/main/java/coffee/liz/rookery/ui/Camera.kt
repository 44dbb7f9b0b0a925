package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import coffee.liz.rookery.puzzle.V3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Overview camera: yaw about the vertical axis and pitch. */
class Camera(private val homeYaw: Float = -32f, private val homePitch: Float = 28f) {
    /** Current view yaw and pitch, in degrees. */
    var yaw by mutableFloatStateOf(homeYaw)
    var pitch by mutableFloatStateOf(homePitch)

    fun look(yaw: Float, pitch: Float) { this.yaw = yaw; this.pitch = pitch }

    /** Back to the home angle. */
    fun reset() = look(homeYaw, homePitch)

    /**
     * Glides to an angle over [ms] — smoothstep easing, yaw crossing the short way round.
     */
    suspend fun animateTo(toYaw: Float, toPitch: Float, ms: Int = 260) {
        val (y0, p0) = yaw to pitch
        // Wrap the yaw delta into [-180, 180] so the glide takes the short way round: from 170 to
        // -170, (-340) % 360 = -340, plus 360 gives 20.
        var dy = (toYaw - y0) % 360f
        if (dy > 180f) dy -= 360f else if (dy < -180f) dy += 360f
        // Nothing to animate: jump straight to the target.
        if (ms <= 0 || (dy == 0f && toPitch == p0)) {
            // y0 + dy can differ from toYaw by a multiple of 360, but it is the same heading.
            look(y0 + dy, toPitch)
            return
        }
        // Elapsed time is measured from this first frame, so the first step starts at t = 0.
        val start = withFrameMillis { it }
        do {
            // The clamp makes the last frame land exactly on the target and ends the loop.
            val t = ((withFrameMillis { it } - start).toFloat() / ms).coerceIn(0f, 1f)
            // Smoothstep: e(0) = 0, e(0.5) = 0.5, e(1) = 1, with zero slope at both ends.
            val e = t * t * (3f - 2f * t)
            look(y0 + dy * e, p0 + (toPitch - p0) * e)
        } while (t < 1f)
    }

    /** Rotates a world-space point into view space. */
    fun view(p: V3): V3 {
        val a = yaw * PI / 180.0
        val e = pitch * PI / 180.0
        // Yaw rotates about the vertical axis first, then pitch rotates about x.
        val x1 = p.x * cos(a) + p.z * sin(a)
        val z1 = -p.x * sin(a) + p.z * cos(a)
        return V3(x1, p.y * cos(e) - z1 * sin(e), p.y * sin(e) + z1 * cos(e))
    }
}
