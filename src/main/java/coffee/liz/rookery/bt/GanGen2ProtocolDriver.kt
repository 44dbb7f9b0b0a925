/*
 * Builds GEN2 command messages and decodes incoming state messages into events, choosing the
 * decoder by a 4-bit type field. The serial and timestamp fields persist across calls. Move
 * messages are dropped until a facelets message has seeded the serial. Each move message can
 * replay up to seven recent moves.
 */
package coffee.liz.rookery.bt

/** GEN2 (V2): gyro, packed move, facelet state, hardware, battery and disconnect messages. */
class GanGen2ProtocolDriver(private val clock: () -> Long) : GanProtocolDriver {
    private var lastSerial = -1
    private var cubeTimestamp = 0L
    private var lastMoveTimestamp = 0L

    override fun createCommandMessage(command: GanCommand): ByteArray = when (command) {
        GanCommand.REQUEST_FACELETS -> msgOf(0x14, 0x04)
        GanCommand.REQUEST_HARDWARE -> msgOf(0x14, 0x05)
        GanCommand.REQUEST_BATTERY -> msgOf(0x14, 0x09)
        GanCommand.REQUEST_RESET -> msgOf(0x14, 0x0a, 0x05, 0x39, 0x77, 0x00, 0x00, 0x01, 0x23, 0x45, 0x67, 0x89, 0xab)
    }

    override suspend fun handleStateEvent(conn: GanRawConnection, message: ByteArray): List<SmartCubeEvent> {
        val now = clock()
        val events = mutableListOf<SmartCubeEvent>()
        val r = GanBitReader(message)
        when (r.bits(0, 4)) {
            0x02 -> {
                // Moves are ignored until a serial has been seen
                if (lastSerial != -1) {
                    // The serial wraps at 8 bits: last 254 and new 1 give (1 - 254) and 0xff = 3
                    // new moves. The cap is 7 because the message has seven 5-bit move slots (bits
                    // 12–46) and seven 16-bit deltas from bit 47.
                    val serial = r.bits(4, 8); val diff = minOf((serial - lastSerial) and 0xff, 7); lastSerial = serial
                    if (diff > 0) {
                        // Walks from the oldest unseen move (i = diff - 1) to the newest (i = 0).
                        // Each move's serial is serial - i. The final event argument is true for
                        // every move except the newest.
                        for (i in diff - 1 downTo 0) {
                            val face = r.bits(12 + i * 5, 4); val dir = r.bits(12 + i * 5 + 4, 1)
                            val dtBits = r.bits(47 + i * 16, 16)
                            // A zero delta falls back to the host time elapsed since the previous
                            // move message.
                            val diffTs = if (dtBits == 0) now - lastMoveTimestamp else dtBits.toLong()
                            cubeTimestamp += diffTs
                            // Faces 6 and above still advance the cube timestamp but produce no
                            // event.
                            if (face < 6) events += SmartCubeEvent.Move(moveName(face, dir), cubeTimestamp, now, (serial - i) and 0xff, i != 0)
                        }
                        lastMoveTimestamp = now
                    }
                }
            }
            0x04 -> {
                // Only the first facelets message seeds the serial; later ones leave it unchanged.
                val serial = r.bits(4, 8); if (lastSerial == -1) lastSerial = serial
                val state = readState(r, 12, 33, 47, 91)
                events += facelets(state, serial)
            }
            0x01 -> events += gyro(r, 4)
            // The name is read from eight bytes starting at bit 40, with trailing NULs removed.
            // The two versions are formatted as major.minor.
            0x05 -> events += SmartCubeEvent.Hardware(
                (0..7).map { r.bits(40 + it * 8, 8).toChar() }.joinToString("").trimEnd { it == '\u0000' },
                "${r.bits(8, 8)}.${r.bits(16, 8)}",
                "${r.bits(24, 8)}.${r.bits(32, 8)}",
                null,
                r.bits(104, 1) == 1,
            )
            // Battery readings are capped at 100.
            0x09 -> events += SmartCubeEvent.Battery(minOf(r.bits(8, 8), 100))
            0x0d -> conn.disconnect()
        }
        return events
    }
}
