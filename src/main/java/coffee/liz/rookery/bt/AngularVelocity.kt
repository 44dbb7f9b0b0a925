package coffee.liz.rookery.bt

/**
 * 3-axis angular velocity reading (x/y/z as raw signed values).
 */
data class AngularVelocity(val x: Int, val y: Int, val z: Int)
