/*
 * Stand-in for a Stackmat timer plugged into the audio input. Written from what
 * stackmat/StackmatDecoder and StackmatPacket read: 1200 baud serial on a two-level line,
 * 10-bit frames (a start bit away from the idle level, eight data bits LSB-first with the
 * idle level as 1, a stop bit at the idle level), packets of a status byte, five or six
 * time digits and a checksum byte of 64 plus the digit sum, an idle run between packets.
 * StackmatFeed hands the signal to Robolectric's ShadowAudioRecord, so AudioRecord.read
 * in android/AndroidHost.openAudio records it.
 */
package coffee.liz.rookery.stubs

import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.roundToInt

/** What the timer shows, with the status byte it sends. */
enum class StackmatState(val status: Char) {
    RUNNING(' '), STOPPED('S'), IDLE('I'), LEFT_HAND('L'), RIGHT_HAND('R'), BOTH_HANDS('C'), READY('A')
}

object StackmatSignal {
    const val BAUD = 1200
    /** Idle cells before and after each packet: the decoder needs 12 to find the idle level. */
    const val IDLE_CELLS = 14

    /** The packet's bytes: status, digits (m ss mmm, or m ss cc with five), checksum. */
    fun bytes(ms: Long, state: StackmatState, digits: Int = 6): ByteArray {
        require(digits == 5 || digits == 6) { "a packet has 5 or 6 digits" }
        require(ms in 0 until 600_000) { "the display runs to 9:59.999" }
        val s = (ms / 1000 % 60).toInt()
        val frac = (ms % 1000).toInt()
        val d = mutableListOf((ms / 60_000).toInt(), s / 10, s % 10)
        d += if (digits == 6) listOf(frac / 100, frac / 10 % 10, frac % 10) else listOf(frac / 100, frac / 10 % 10)
        // A packet here ends at the checksum byte, while a real Stackmat timer follows the
        // checksum with a line feed and a carriage return, so packets rendered here are two bytes
        // shorter than the timer's.
        return (listOf(state.status.code) + d.map { '0'.code + it } + (64 + d.sum())).map { it.toByte() }.toByteArray()
    }

    /** Line levels, one per bit cell (true = idle level): idle lead, framed bytes, idle tail. */
    fun cells(packet: ByteArray): BooleanArray {
        val out = ArrayList<Boolean>()
        repeat(IDLE_CELLS) { out += true }
        for (b in packet) {
            out += false
            for (i in 0 until 8) out += (b.toInt() shr i) and 1 == 1
            out += true
        }
        repeat(IDLE_CELLS) { out += true }
        return out.toBooleanArray()
    }

    /**
     * One packet as float samples in -1..1 at [sampleRate]: a square wave of [amplitude],
     * idle high unless [inverted].
     */
    fun render(ms: Long, state: StackmatState, sampleRate: Int, digits: Int = 6,
               amplitude: Float = 0.5f, inverted: Boolean = false): FloatArray =
        render(bytes(ms, state, digits), sampleRate, amplitude, inverted)

    /** Any bytes framed as a packet; cell k spans samples round(k*rate/1200) until the next. */
    fun render(packet: ByteArray, sampleRate: Int, amplitude: Float = 0.5f, inverted: Boolean = false): FloatArray {
        val cells = cells(packet)
        val spb = sampleRate.toDouble() / BAUD
        val out = FloatArray((cells.size * spb).roundToInt())
        for ((k, idle) in cells.withIndex()) {
            val v = if (idle != inverted) amplitude else -amplitude
            for (i in (k * spb).roundToInt() until ((k + 1) * spb).roundToInt()) out[i] = v
        }
        return out
    }

    /** The same packet as 16-bit PCM. */
    fun pcm16(ms: Long, state: StackmatState, sampleRate: Int, digits: Int = 6,
              amplitude: Float = 0.5f, inverted: Boolean = false): ShortArray =
        render(ms, state, sampleRate, digits, amplitude, inverted).let { f -> ShortArray(f.size) { (f[it] * 32767).roundToInt().toShort() } }
}

/**
 * A Stackmat sending packets without pause, as Robolectric's AudioRecord source: [install]
 * it, then [show] what the timer displays. A running display counts up with the samples
 * sent. Blocking reads are paced to [sampleRate] in real time unless [realTime] is false.
 */
class StackmatFeed(
    val sampleRate: Int = 44100,
    private val digits: Int = 6,
    private val realTime: Boolean = true,
) : ShadowAudioRecord.AudioRecordSource, AutoCloseable {
    private var state = StackmatState.IDLE
    private var shownMs = 0L
    private var sentSinceShow = 0L
    private var packet = FloatArray(0)
    private var at = 0
    private var sent = 0L
    private var startedAt = 0L

    /** From now on every AudioRecord reads this timer. */
    fun install(): StackmatFeed = apply { ShadowAudioRecord.setSource(this) }

    override fun close() = ShadowAudioRecord.clearSource()

    @Synchronized
    fun show(state: StackmatState, ms: Long) {
        this.state = state; shownMs = ms; sentSinceShow = 0
    }

    /** The time on the display now. */
    @Synchronized
    fun displayed(): Long =
        if (state == StackmatState.RUNNING) shownMs + sentSinceShow * 1000 / sampleRate else shownMs

    /** Puts the next [size] samples; returns how many, 0 when interrupted while pacing. */
    private fun read(size: Int, blocking: Boolean, put: (Int, Float) -> Unit): Int {
        if (blocking && realTime && !pace(size)) return 0
        synchronized(this) {
            for (i in 0 until size) {
                if (at == packet.size) {
                    packet = StackmatSignal.render(displayed().coerceAtMost(599_999), state, sampleRate, digits)
                    at = 0
                }
                put(i, packet[at++])
                sentSinceShow++
            }
            sent += size
        }
        return size
    }

    private fun pace(size: Int): Boolean {
        if (startedAt == 0L) startedAt = System.nanoTime()
        val due = startedAt + (sent + size) * 1_000_000_000L / sampleRate
        val wait = due - System.nanoTime()
        if (wait > 0) try {
            Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt(); return false
        }
        return true
    }

    override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int =
        read(size, blocking) { i, v -> data[offset + i] = v }

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int =
        read(size, blocking) { i, v -> data[offset + i] = (v * 32767).roundToInt().toShort() }

    /** 16-bit little-endian samples; [size] is in bytes. */
    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int =
        2 * read(size / 2, blocking) { i, v ->
            val s = (v * 32767).roundToInt()
            data[offset + 2 * i] = s.toByte(); data[offset + 2 * i + 1] = (s shr 8).toByte()
        }
}
