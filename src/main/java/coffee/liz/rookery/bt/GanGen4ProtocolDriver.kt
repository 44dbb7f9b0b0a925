/*
 * Decodes a cube's notification frames into smart-cube events and builds its fixed-size 20-byte
 * command frames. handleStateEvent dispatches on the first byte: it hands live moves, move history
 * and facelets serials to base-class hooks, and it buffers hardware sub-messages in hwInfo until
 * four have arrived.
 */
package coffee.liz.rookery.bt

import kotlin.math.max
import kotlin.math.min

/** Gen4 protocol driver; state mutations are buffered by serial. */
class GanGen4ProtocolDriver(clock: () -> Long) : GanBufferedProtocolDriver(clock) {
    /**
     * Every command is a 20-byte (0x14) frame; msgOf zero-fills whatever the listed header bytes
     * leave.
     */
    override fun createCommandMessage(command: GanCommand) = when (command) {
        GanCommand.REQUEST_FACELETS -> msgOf(0x14, 0xDD, 0x04, 0x00, 0xED, 0x00, 0x00)
        // Clearing first means the Hardware event is built only from sub-messages that arrive
        // after this request.
        GanCommand.REQUEST_HARDWARE -> { hwInfo.clear(); msgOf(0x14, 0xDF, 0x03, 0x00, 0x00, 0x00) }
        GanCommand.REQUEST_BATTERY -> msgOf(0x14, 0xDD, 0x04, 0x00, 0xEF, 0x00, 0x00)
        GanCommand.REQUEST_RESET -> msgOf(
            0x14, 0xD2, 0x0D, 0x05, 0x39, 0x77, 0x00, 0x00, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB,
        )
    }

    /**
     * Serial and count go into bytes 3 and 5; msgOf keeps only their low byte, so serial 260 is
     * sent as 4.
     */
    override fun moveHistoryMessage(serial: Int, count: Int) = msgOf(0x14, 0xD1, 0x04, serial, 0x00, count, 0x00)

    private val hwInfo = mutableMapOf<Int, String>()

    override suspend fun handleStateEvent(conn: GanRawConnection, message: ByteArray): List<SmartCubeEvent> {
        val ts = clock()
        val r = GanBitReader(message)
        val msgType = r.bits(0, 8)
        val msgLen = r.bits(8, 8)
        return when {
            msgType == 0x01 -> {
                val cubeTimestamp = r.u32(16, littleEndian = true)
                // toByte keeps only the low byte of the 16-bit field, so 0x0203 yields serial 3,
                // always in 0..255.
                val serial = r.bits(48, 16, littleEndian = true).toByte().toInt() and 0xFF
                onLiveMove(conn, ts, cubeTimestamp, serial, r.bits(64, 2), r.bits(66, 6))
            }
            // The history serial sits in byte 2, and the move records start at bit 24.
            msgType == 0xD1 -> onMoveHistory(r, ts, r.bits(16, 8), msgLen, movesAt = 24)
            msgType == 0xED -> {
                // The facelets serial is truncated to one byte, the same way as the live-move
                // serial.
                val serial = r.bits(16, 16, littleEndian = true).toByte().toInt() and 0xFF
                onFaceletsSerial(conn, ts, serial)
                // The serial hook runs before the facelets event is built from the packed state
                // block.
                listOf(facelets(readState(r, cpAt = 32, coAt = 53, epAt = 69, eoAt = 113), serial))
            }
            // Hardware info arrives in separate sub-messages; buffer until all four arrive.
            msgType in 0xFA..0xFE -> {
                when (msgType) {
                    // Builds a zero-padded 4-2-2 digit string from a little-endian 16-bit field
                    // followed by two single bytes.
                    0xFA -> hwInfo[msgType] =
                        "${r.bits(24, 16, littleEndian = true).toString().padStart(4, '0')}-" +
                            "${r.bits(40, 8).toString().padStart(2, '0')}-" +
                            r.bits(48, 8).toString().padStart(2, '0')
                    // Takes msgLen - 1 characters from byte 3 onward, capped at the bytes actually
                    // present; for example, size 20 and msgLen 9 give min(8, 17) = 8 characters.
                    0xFC -> hwInfo[msgType] =
                        (0 until max(0, min(msgLen - 1, (message.size * 8 - 24) / 8)))
                            .map { r.bits(24 + it * 8, 8).toChar() }
                            .joinToString("")
                    0xFD -> hwInfo[msgType] = "${r.bits(24, 4)}.${r.bits(28, 4)}"
                    0xFE -> hwInfo[msgType] = "${r.bits(24, 4)}.${r.bits(28, 4)}"
                }
                // Only four keys are ever stored, so size 4 means every sub-message has arrived; a
                // 0xFB frame adds nothing.
                if (hwInfo.size == 4)
                    listOf(
                        SmartCubeEvent.Hardware(
                            name = hwInfo[0xFC],
                            softwareVersion = hwInfo[0xFE],
                            hardwareVersion = hwInfo[0xFD],
                            productDate = hwInfo[0xFA],
                            gyroSupported = hwInfo[0xFC] in GYRO_MODELS,
                        ),
                    )
                else emptyList()
            }
            msgType == 0xEC -> listOf(gyro(r, 16))
            // The level byte sits at index msgLen + 1 and is capped at 100; for example, msgLen 4
            // reads bit 40.
            msgType == 0xEF -> listOf(SmartCubeEvent.Battery(minOf(r.bits(msgLen * 8 + 8, 8), 100)))
            msgType == 0xEA -> { conn.disconnect(); emptyList() }
            else -> emptyList()
        }
    }

    private companion object {
        /**
         * Gyro support requires an exact match on the name string.
         */
        val GYRO_MODELS = setOf("GAN12uiM")
    }
}
