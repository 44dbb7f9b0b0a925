package coffee.liz.rookery.bt

/**
 * Cube body pose as a unit quaternion (x/y/z vector part, w scalar part).
 */
data class Quaternion(val x: Double, val y: Double, val z: Double, val w: Double)
