package coffee.liz.rookery.stackmat

import kotlin.math.roundToInt

/**
 * Recovers Stackmat packets from microphone PCM.
 *
 * The signal runs at 1200 baud. Edges are found from the difference against the sample a
 * third of a bit cell back, and bits are counted from the length of the runs between edges,
 * so no fixed slicing threshold is needed.
 */
public class StackmatDecoder(
    sampleRate: Int,
    private val onPacket: (StackmatPacket) -> Unit,
) {
    /**
     * At 44100 Hz this is 36.75 samples per bit cell.
     */
    private val spb = sampleRate / 1200.0                // samples per bit cell
    /**
     * At 44100 Hz this gives 12. The floor of 1 keeps the ring non-empty below 3600 Hz.
     */
    private val w = maxOf(1, (spb / 3.0).toInt())        // derivative reach: a third of a cell
    private val ring = FloatArray(w)
    private var ringAt = 0
    private var peak = 0f                                 // recent edge strength
    private var level = false                            // current line level
    private var run = 0L                                 // samples since the last flip
    private var idle: Boolean? = null                    // line level while idle
    private val bits = ArrayList<Boolean>(32)
    private val tail = ArrayList<Int>(12)

    /** Current edge strength. */
    public val signal: Float get() = peak

    /** Feeds the first [count] of [samples]. */
    public fun feed(samples: FloatArray, count: Int = samples.size) {
        for (x in 0 until count) {
            val s = samples[x]
            // Difference against the sample a third of a cell back.
            val deriv = s - ring[ringAt]
            ring[ringAt] = s
            ringAt = (ringAt + 1) % w
            // The peak decays slowly between edges, so edge strength follows the recent loudest
            // swing.
            peak = maxOf(peak * 0.99995f, kotlin.math.abs(deriv))
            run++
            // Only decide edges once the signal is strong enough.
            if (peak > 0.02f) {
                val edge = when {
                    // Swings within 40% of the peak keep the current level, which filters noise
                    // inside a bit cell.
                    deriv > peak * 0.4f -> true
                    deriv < -peak * 0.4f -> false
                    else -> level
                }
                if (edge != level) {
                    runEnded(level, run)
                    level = edge
                    run = 0
                }
            }
            // Equality fires once per long run, because run keeps counting until the next flip.
            if (run == (12 * spb).toLong()) {
                // Twelve cells without a flip: the line has gone idle.
                runEnded(level, run, stillGoing = true)
            }
        }
    }

    private fun runEnded(lvl: Boolean, samples: Long, stillGoing: Boolean = false) {
        // Run length in cells, rounded. For example, 110 samples at 36.75 gives 2.99, which is 3
        // bits.
        val n = (samples / spb).roundToInt()
        if (n >= 12) {                                   // a long run: the line is idle
            // Ten idle bits complete the last frame, whose trailing 1s and stop bit never end in a
            // flip.
            if (idle == lvl && bits.isNotEmpty()) {     // pad the pending byte with idle bits
                repeat(10) { bits.add(lvl) }
                drain()
            }
            idle = lvl
            bits.clear()
        } else if (!stillGoing && idle != null && n != 0 && (bits.isNotEmpty() || lvl != idle)) {
            repeat(n) { bits.add(lvl) }
            drain()
        }
    }

    /**
     * Reads 10-bit frames from the bit stream: a start bit away from the idle level, eight
     * data bits LSB-first where the idle level reads as 1, and a stop bit at the idle level.
     * A framing error drops the bits and waits for the next idle run.
     */
    private fun drain() {
        val idleLevel = idle ?: return
        while (bits.size >= 10) {
            if (bits[0] == idleLevel || bits[9] != idleLevel) {
                // Clearing idle stops decoding until the next long idle run resynchronises.
                bits.clear(); idle = null; return
            }
            var byte = 0
            for (b in 0 until 8) if (bits[1 + b] == idleLevel) byte = byte or (1 shl b)
            repeat(10) { bits.removeAt(0) }
            // Idle gaps between frames are skipped, so the next frame begins at its start bit.
            while (bits.isNotEmpty() && bits[0] == idleLevel) bits.removeAt(0)
            onByte(byte)
        }
    }

    private fun onByte(b: Int) {
        // Eight bytes is the longest packet: status, six digits and checksum.
        tail.add(b); if (tail.size > 8) tail.removeAt(0)
        for (length in intArrayOf(6, 5)) {               // status + digits + checksum
            if (tail.size < length + 2) continue
            val at = tail.size - length - 2
            val status = tail[at].toChar()
            if (status !in " SILRCA") continue
            val digits = tail.subList(at + 1, at + 1 + length)
            if (digits.any { it !in '0'.code..'9'.code }) continue
            // The checksum is 64 plus the digit sum. For example, digits 1,2,3,4,5 give 79.
            if (64 + digits.sumOf { it - '0'.code } != tail.last()) continue
            val d = digits.map { it - '0'.code }
            val ms = if (length == 6)
                // Six digits read as m ss mmm. For example, 1,2,3,4,5,6 gives 83456 ms.
                d[0] * 60000L + (d[1] * 10 + d[2]) * 1000L + d[3] * 100L + d[4] * 10L + d[5]
            else
                d[0] * 60000L + (d[1] * 10 + d[2]) * 1000L + (d[3] * 10 + d[4]) * 10L
            // Clearing stops the same bytes from matching again as the next byte arrives.
            tail.clear()
            onPacket(StackmatPacket(status, ms, length))
            return
        }
    }
}
