/*
 * Immutable 3D double vector supplying the addition, scaling, dot and cross products, length,
 * normalization and axis rotation used for sticker geometry.
 */
package coffee.liz.rookery.puzzle

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class V3(val x: Double, val y: Double, val z: Double) {
	operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
	operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
	operator fun times(k: Double) = V3(x * k, y * k, z * k)
	infix fun dot(o: V3) = x * o.x + y * o.y + z * o.z
	infix fun cross(o: V3) = V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)

	val length: Double get() = sqrt(this dot this)
	/**
	 * A zero-length vector yields NaN components, since 1.0 / 0.0 is infinity and infinity times
	 * 0.0 is NaN.
	 */
	fun unit() = this * (1.0 / length)

	/** Rodrigues' rotation about [k] (a unit vector) by [angle] radians — right-handed. */
	fun rotate(k: V3, angle: Double): V3 {
		val c = cos(angle)
		val s = sin(angle)
		// For example, (1,0,0) rotated about (0,0,1) by π/2 gives about (0,1,0).
		return this * c + (k cross this) * s + k * ((k dot this) * (1 - c))
	}

	companion object {
		val ZERO = V3(0.0, 0.0, 0.0)
	}
}
