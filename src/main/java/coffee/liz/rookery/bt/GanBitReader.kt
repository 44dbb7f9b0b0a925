package coffee.liz.rookery.bt

/**
 * Reads bit-packed GAN data.
 *
 * Bits are numbered MSB-first within each byte; multi-byte words are interpreted
 * according to [littleEndian].
 */
class GanBitReader(private val msg: ByteArray) {

    /** One bit at [i] (MSB-first), 0 past end of message. */
    private fun bit(i: Int): Int =
        if (i ushr 3 >= msg.size) 0
        else (msg[i ushr 3].toInt() ushr (7 - (i and 7))) and 1

    /**
     * Read a [length]-bit field at [start]. Little-endian only applies to 16/32-bit words.
     */
    fun bits(start: Int, length: Int, littleEndian: Boolean = false): Int = when {
        // Short fields may straddle a byte boundary; bits(6, 4) takes the last 2 bits of byte 0
        // and the first 2 of byte 1. [littleEndian] is ignored here.
        length <= 8 -> {
            var v = 0
            for (i in start until start + length) v = (v shl 1) or bit(i)
            v
        }
        length == 16 || length == 32 -> {
            // Each byte is read at a bit offset, so words need not be byte-aligned.
            val bytes = IntArray(length / 8) { j -> bits(start + 8 * j, 8, littleEndian = false) }
            // Accumulated in a Long so 0xff << 24 can't go negative; narrowed back to Int.
            var v = 0L
            for (i in bytes.indices) {
                val byte = (if (littleEndian) bytes[bytes.size - 1 - i] else bytes[i]).toLong()
                v = (v shl 8) or byte
            }
            // For 32 bits, a top bit of 1 comes out as a negative Int; u32 recovers the unsigned
            // value.
            v.toInt()
        }
        else -> throw IllegalArgumentException("Unsupported bit word length $length")
    }

    /** Read 32 bits as an unsigned value held in a [Long]. */
    fun u32(start: Int, littleEndian: Boolean = false): Long =
        bits(start, 32, littleEndian).toLong() and 0xFFFF_FFFFL

}
