/*
 * Turns a GAN-family cube's numbered move notifications into an in-order event stream, using 8-bit
 * serials that wrap modulo 256. Live moves and move-history replies both feed moveBuffer, and
 * evictMoveBuffer releases its head while serials run contiguously from lastSerial. A gap starts a
 * stall timer and a history request, and tick retries or abandons the wait. A facelets serial must
 * arrive first to set the baseline that live moves need.
 */
package coffee.liz.rookery.bt

import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Shared move-buffering driver behavior for GAN-family cubes: live moves and
 * move-history replies are buffered and released in serial order, with
 * stall and give-up recovery timers and serial-window helpers. Building the
 * move-history command stays abstract here.
 */
abstract class GanBufferedProtocolDriver(
    protected val clock: () -> Long,
) : GanProtocolDriver {

    /**
     * Serial of the last released move. -1 means no baseline yet, and live moves are dropped until
     * onFaceletsSerial sets it.
     */
    protected var lastSerial: Int = -1
    /**
     * Newest serial the cube has reported, from a live move or a facelets reply.
     */
    protected var serial: Int = -1
    protected var lastLocalTimestamp: Long? = null

    /**
     * Waiting moves; the head is the next candidate for release.
     */
    private val moveBuffer = ArrayDeque<SmartCubeEvent.Move>()

    private var lastHistoryRequest: Long = 0L
    private var stalledSince: Long? = null

    protected abstract fun moveHistoryMessage(serial: Int, count: Int): ByteArray

    /**
     * Request missed moves via a move-history command. The serial is made odd
     * and the count even, capped at serial + 1. Send failures are ignored.
     */
    private suspend fun requestMoveHistory(conn: GanRawConnection, serialIn: Int, countIn: Int) {
        var serial = serialIn
        var count = countIn
        // Example: serial 10 becomes 9, and serial 0 wraps to 255. Count 3 becomes 4 and is then
        // capped at serial + 1.
        if (serial % 2 == 0) serial = serial - 1 and 255
        if (count % 2 == 1) count += 1
        count = min(count, serial + 1)
        try {
            conn.sendCommandMessage(moveHistoryMessage(serial, count))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }

    /**
     * Releases head moves while each is at most one step after lastSerial, e.g. lastSerial 255 and
     * head 0 gives delta 1. With lastSerial 0 and head 3, delta is 3, so the loop stops and asks
     * for three moves ending at serial 3.
     */
    protected suspend fun evictMoveBuffer(conn: GanRawConnection?): List<SmartCubeEvent> {
        val evicted = mutableListOf<SmartCubeEvent>()
        while (moveBuffer.isNotEmpty()) {
            val move = moveBuffer.first()
            val delta = if (lastSerial == -1) 1 else (move.serial - lastSerial and 255)
            if (delta > 1) {
                // Keeps the first stall time so GIVE_UP_MS counts from when the gap opened.
                stalledSince = stalledSince ?: clock()
                if (conn != null) {
                    requestMoveHistory(conn, move.serial, delta)
                    lastHistoryRequest = clock()
                }
                break
            } else {
                evicted += moveBuffer.removeFirst()
                lastSerial = move.serial
            }
        }
        if (moveBuffer.isEmpty()) {
            stalledSince = null
        }
        // More than 16 waiting moves forces release without the missing ones.
        if (moveBuffer.size <= MAX_BUFFERED) return evicted
        evicted += giveUp(conn)
        return evicted
    }

    /**
     * Flushes the whole buffer, flags the first move as following a gap, moves lastSerial past the
     * flushed moves and asks for facelets to resync the state.
     */
    private suspend fun giveUp(conn: GanRawConnection?): List<SmartCubeEvent> {
        val released = moveBuffer.mapIndexed { index, move ->
            if (index == 0) move.copy(afterGap = true) else move
        }
        moveBuffer.clear()
        released.lastOrNull()?.let { lastSerial = it.serial }
        stalledSince = null
        if (conn != null) {
            try {
                conn.sendCommandMessage(createCommandMessage(GanCommand.REQUEST_FACELETS))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
        return released
    }

    /**
     * Must be called periodically while connected. Once stalled, it gives up after 1500 ms; before
     * that it re-sends the history request every 300 ms.
     */
    override suspend fun tick(conn: GanRawConnection): List<SmartCubeEvent> {
        val since = stalledSince
        if (since != null) {
            val now = clock()
            if (now - since >= GIVE_UP_MS) return giveUp(conn)
            if (now - lastHistoryRequest >= RETRY_MS) {
                val move = moveBuffer.firstOrNull() ?: return emptyList()
                val delta = move.serial - lastSerial and 255
                requestMoveHistory(conn, move.serial, delta)
                lastHistoryRequest = now
            }
        }
        return emptyList()
    }

    /**
     * Checks the wrapped window. Example: start 250, end 5, serial 2 gives 11 >= 8, so it is
     * inside; the open ends exclude serials equal to start or end.
     */
    private fun isSerialInRange(start: Int, end: Int, serial: Int, closedStart: Boolean = false, closedEnd: Boolean = false): Boolean {
        return end - start and 255 >= serial - start and 255 &&
            (closedStart || start - serial and 255 > 0) &&
            (closedEnd || end - serial and 255 > 0)
    }

    /**
     * Accepts only new serials strictly between lastSerial and the head, and only the one just
     * before the head, so the buffer stays contiguous. With an empty buffer the window is
     * (lastSerial, serial].
     */
    private fun injectMissedMove(move: SmartCubeEvent.Move) {
        if (moveBuffer.isNotEmpty()) {
            val earliest = moveBuffer.first()
            if (moveBuffer.any { it.serial == move.serial }) return
            if (!isSerialInRange(lastSerial, earliest.serial, move.serial)) return
            if (move.serial == (earliest.serial - 1 and 255)) moveBuffer.addFirst(move)
        } else {
            if (isSerialInRange(lastSerial, serial, move.serial, closedEnd = true)) {
                moveBuffer.addFirst(move)
            }
        }
    }

    /**
     * Asks for history when the cube's serial is ahead of lastSerial, counting one extra move. A
     * reported serial of 0 is skipped.
     */
    private suspend fun checkIfMoveMissed(conn: GanRawConnection) {
        val delta = serial - lastSerial and 255
        if (delta > 0 && serial != 0) {
            val earliest = moveBuffer.firstOrNull()
            requestMoveHistory(conn, earliest?.serial ?: (serial + 1 and 255), delta + 1)
        }
    }

    protected suspend fun onLiveMove(
        conn: GanRawConnection,
        timestamp: Long,
        cubeTimestamp: Long,
        moveSerial: Int,
        direction: Int,
        faceBits: Int,
    ): List<SmartCubeEvent> {
        if (lastSerial == -1) return emptyList()
        lastLocalTimestamp = timestamp
        serial = moveSerial
        // Unknown face bits buffer nothing, but eviction still runs.
        val face = LIVE_FACE_BITS.indexOf(faceBits)
        if (face >= 0) {
            moveBuffer += SmartCubeEvent.Move(
                move = moveName(face, direction),
                cubeTimestampMs = cubeTimestamp,
                hostTimestampMs = timestamp,
                serial = moveSerial,
            )
        }
        return evictMoveBuffer(conn)
    }

    protected suspend fun onMoveHistory(
        r: GanBitReader,
        timestamp: Long,
        startSerial: Int,
        dataLength: Int,
        movesAt: Int,
    ): List<SmartCubeEvent> {
        // Each data byte after the first holds two 4-bit entries: 3 face bits and a direction bit.
        // Serials count down, so dataLength 3 with startSerial 10 yields serials 10, 9, 8 and 7.
        val count = (dataLength - 1) * 2
        for (i in 0 until count) {
            val face = HISTORY_FACE_BITS.indexOf(r.bits(movesAt + i * 4, 3))
            val direction = r.bits(movesAt + 3 + i * 4, 1)
            if (face >= 0) {
                injectMissedMove(
                    SmartCubeEvent.Move(
                        move = moveName(face, direction),
                        cubeTimestampMs = null,
                        hostTimestampMs = timestamp,
                        serial = startSerial - i and 255,
                    ),
                )
            }
        }
        // No connection is passed, so a history reply never triggers another request itself.
        return evictMoveBuffer(null)
    }

    protected suspend fun onFaceletsSerial(conn: GanRawConnection, timestamp: Long, faceletsSerial: Int) {
        serial = faceletsSerial
        val local = lastLocalTimestamp
        // Checks for missed moves only when more than 500 ms have passed since the last live move.
        if (lastSerial != -1 && local != null && timestamp - local > 500) {
            checkIfMoveMissed(conn)
        }
        if (lastSerial == -1) lastSerial = faceletsSerial
    }

    private companion object {
        const val RETRY_MS = 300L
        const val GIVE_UP_MS = 1500L

        const val MAX_BUFFERED = 16

        val LIVE_FACE_BITS = listOf(0x02, 0x20, 0x08, 0x01, 0x10, 0x04)

        val HISTORY_FACE_BITS = listOf(0x01, 0x05, 0x03, 0x00, 0x04, 0x02)
    }
}
