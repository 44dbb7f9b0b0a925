package coffee.liz.rookery.bt

/** Events a smart cube connection emits. */
sealed interface SmartCubeEvent {
    /**
     * [percent] is kept as the cube reports it; nothing here clamps it to 0..100.
     */
    data class Battery(val percent: Int) : SmartCubeEvent

    /**
     * Cube hardware/firmware info. Fields the cube doesn't report are null.
     *
     * [gyroSupported] is whether the cube can report its orientation.
     */
    data class Hardware(
        val name: String?,
        val hardwareVersion: String?,
        val softwareVersion: String?,
        val productDate: String? = null,
        val gyroSupported: Boolean = false,
    ) : SmartCubeEvent

    /**
     * Cube body pose as a quaternion plus, when the cube reports it, the
     * angular velocity ([velocity], otherwise `null`).
     */
    data class Gyro(
        val quaternion: Quaternion,
        val velocity: AngularVelocity? = null,
    ) : SmartCubeEvent

    /**
     * Facelets as the cube reports them. [serial] defaults to -1, the same not-known value [Move]
     * uses.
     */
    data class Facelets(
        val facelets: String,
        val serial: Int = -1,
        /** The reconstructed cube state from this message, if available. */
        val state: CubeState? = null,
    ) : SmartCubeEvent

    /**
     * One executed move. [serial] is the cube's move counter, `-1` when not
     * known.
     *
     * [recovered] marks a synthetic move emitted to heal a divergence from the
     * cube's facelets.
     *
     * [afterGap] marks a move that arrived after missed sequence numbers on the
     * cube's move stream.
     */
    data class Move(
        val move: String,
        val cubeTimestampMs: Long?,
        val hostTimestampMs: Long,
        val serial: Int = -1,
        val recovered: Boolean = false,
        val afterGap: Boolean = false,
    ) : SmartCubeEvent

    /**
     * A data object, so every disconnect is one shared instance that compares equal, and it
     * carries no cause.
     */
    data object Disconnected : SmartCubeEvent
}
