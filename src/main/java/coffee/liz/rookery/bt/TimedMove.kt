package coffee.liz.rookery.bt

/**
 * An executed move tagged with up to two clocks when the source provides them.
 *
 * - [hostTimestampMs] — host time as the app received the move.
 * - [cubeTimestampMs] — the cube's own hardware timer, null when not reported.
 */
data class TimedMove(
    val move: String,
    val hostTimestampMs: Long?,
    val cubeTimestampMs: Long?,
)
