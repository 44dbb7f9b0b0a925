package coffee.liz.rookery.bt

/**
 * Writes bit-packed GAN data into a byte buffer.
 *
 * Mirrors [GanBitReader]'s MSB-first bit numbering; little-endian applies only to
 * 16/32-bit words.
 */
class GanBitWriter(size: Int) {

    val bytes: ByteArray = ByteArray(size)

    /** Write [value] into [length] bits at [start]. */
    fun put(start: Int, length: Int, value: Long, littleEndian: Boolean = false): GanBitWriter {
        when {
            length <= 8 -> {
                for (i in 0 until length) {
                    // Only the low [length] bits of [value] are written; higher bits are dropped.
                    val bit = ((value ushr (length - 1 - i)) and 1L).toInt()
                    val bi = start + i
                    val mask = 1 shl (7 - (bi and 7))
                    // Unlike the reader, a bit past the end of [bytes] throws instead of being
                    // ignored.
                    val idx = bi ushr 3
                    // A 0 bit clears the target bit, so a field always overwrites what was there.
                    bytes[idx] = if (bit == 1) (bytes[idx].toInt() or mask).toByte()
                                 else (bytes[idx].toInt() and mask.inv()).toByte()
                }
            }
            length == 16 || length == 32 -> {
                // [littleEndian] chooses which end of [value] byte `i` is.
                val n = length / 8
                for (i in 0 until n) {
                    // For example, 16-bit 0x1234 little-endian writes 0x34 and then 0x12.
                    val shift = if (littleEndian) 8 * i else 8 * (n - 1 - i)
                    put(start + 8 * i, 8, (value ushr shift) and 0xFFL, littleEndian = false)
                }
            }
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        // Returns this so that writes can be chained.
        return this
    }

    /** Write the low 32 bits of an Int [value]. */
    fun put(start: Int, length: Int, value: Int, littleEndian: Boolean = false): GanBitWriter =
        put(start, length, value.toLong() and 0xFFFF_FFFFL, littleEndian)
}
