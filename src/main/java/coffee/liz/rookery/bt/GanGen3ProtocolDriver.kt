/*
 * Encodes outgoing Gen3 command frames and decodes incoming state frames into cube events. Each
 * incoming frame is read bit by bit: a magic byte, a type byte and a data length in the first
 * three bytes, with the payload from bit 24. Live moves, facelet states and move history go to the
 * inherited helpers, while hardware and battery frames become events here. The clock is read once
 * per frame.
 */
package coffee.liz.rookery.bt

/** GAN "Gen3" protocol: state messages start with magic 0x55. */
internal class GanGen3ProtocolDriver(clock: () -> Long) : GanBufferedProtocolDriver(clock) {
    override fun createCommandMessage(command: GanCommand): ByteArray = when (command) {
        GanCommand.REQUEST_BATTERY -> msgOf(0x10, 0x68, 0x07)
        GanCommand.REQUEST_FACELETS -> msgOf(0x10, 0x68, 0x01)
        GanCommand.REQUEST_HARDWARE -> msgOf(0x10, 0x68, 0x04)
        GanCommand.REQUEST_RESET -> msgOf(
            0x10,
            0x68,
            0x05,
            0x05,
            0x39,
            0x77,
            0x00,
            0x00,
            0x01,
            0x23,
            0x45,
            0x67,
            0x89,
            0xAB,
        )
    }

    override fun moveHistoryMessage(serial: Int, count: Int): ByteArray =
        msgOf(0x10, 0x68, 0x03, serial, 0, count, 0)

    override suspend fun handleStateEvent(
        conn: GanRawConnection,
        message: ByteArray,
    ): List<SmartCubeEvent> {
        val time = clock()
        val r = GanBitReader(message)
        val magic = r.bits(0, 8)
        val type = r.bits(8, 8)
        val dataLength = r.bits(16, 8)
        // Frames without magic 0x55, or with a data length of zero, produce no events.
        if (magic != 0x55 || dataLength <= 0) return emptyList()
        return when (type) {
            0x01 -> {
                val ts = r.u32(24, true)
                // Only the low byte of the 16-bit field is kept, so raw 0x0102 yields serial 2.
                val serial = r.bits(56, 16, true) and 0xFF
                val direction = r.bits(72, 2)
                val faceBits = r.bits(74, 6)
                onLiveMove(conn, time, ts, serial, direction, faceBits)
            }

            0x02 -> {
                val serial = r.bits(24, 16, true) and 0xFF
                onFaceletsSerial(conn, time, serial)
                // The serial is passed to onFaceletsSerial before the facelets event is built.
                listOf(facelets(readState(r, 40, 61, 77, 121), serial))
            }

            // The start serial is the byte at bit 24, and the moves begin at bit 32.
            0x06 -> onMoveHistory(
                r = r,
                timestamp = time,
                startSerial = r.bits(24, 8),
                dataLength = dataLength,
                movesAt = 32,
            )

            0x07 -> {
                val swMajor = r.bits(72, 4)
                val swMinor = r.bits(76, 4)
                val hwMajor = r.bits(80, 4)
                val hwMinor = r.bits(84, 4)
                // The name comes from five bytes starting at bit 32, and trailing NUL chars are
                // trimmed, so "AB\0\0\0" becomes "AB".
                val name = (0 until 5)
                    .map { r.bits(32 + it * 8, 8).toChar() }
                    .joinToString("")
                    .trimEnd(Char.MIN_VALUE)
                listOf(
                    SmartCubeEvent.Hardware(
                        name,
                        "$hwMajor.$hwMinor",
                        "$swMajor.$swMinor",
                        null,
                        false,
                    ),
                )
            }

            0x10 -> {
                val battery = r.bits(24, 8)
                // Readings above 100 are clamped, so 120 reports 100.
                listOf(SmartCubeEvent.Battery(percent = battery.coerceAtMost(100)))
            }

            0x11 -> {
                // Type 0x11 closes the connection and emits no events.
                conn.disconnect()
                emptyList()
            }

            else -> emptyList()
        }
    }
}
