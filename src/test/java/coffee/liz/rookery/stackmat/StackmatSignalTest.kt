/*
 * Drives StackmatDecoder with synthetic timer audio from the stubs and checks the packets it
 * reports and the solves that StackmatSession ends. The decoder hands each packet both to packets
 * and to the session, and the session's callback appends finished times to solves.
 */
package coffee.liz.rookery.stackmat

import coffee.liz.rookery.stubs.StackmatFeed
import coffee.liz.rookery.stubs.StackmatSignal
import coffee.liz.rookery.stubs.StackmatState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StackmatSignalTest {
    private val packets = mutableListOf<StackmatPacket>()
    private val solves = mutableListOf<Long>()
    private val session = StackmatSession { solves += it }

    private fun decoder(rate: Int) = StackmatDecoder(rate) { packets += it; session.packet(it) }

    /** Reads [seconds] of 16-bit PCM from the feed as AndroidHost.openAudio does. */
    private fun record(feed: StackmatFeed, d: StackmatDecoder, seconds: Double) {
        // Samples are read in chunks of 1024 and scaled from 16-bit values to floats in -1..1. The
        // chunk count is floored, so 0.5 s at 44,100 Hz reads 21 chunks.
        val shorts = ShortArray(1024); val floats = FloatArray(1024)
        repeat((seconds * feed.sampleRate / 1024).toInt()) {
            val n = feed.readInShortArray(shorts, 0, shorts.size, true)
            for (i in 0 until n) floats[i] = shorts[i] / 32768f
            d.feed(floats, n)
        }
    }

    @Test fun runningThenStoppedEndsOneSolve() {
        val feed = StackmatFeed(realTime = false); val d = decoder(feed.sampleRate)
        feed.show(StackmatState.BOTH_HANDS, 0)
        record(feed, d, 0.5)
        feed.show(StackmatState.RUNNING, 0)
        record(feed, d, 1.0)
        feed.show(StackmatState.STOPPED, 12_345)
        record(feed, d, 1.0)
        val running = packets.filter { it.running }.map { it.ms }
        // The first packet carries the both-hands status 'C', and one second of running yields at
        // least eight readings.
        assertTrue(packets.first().status == 'C' && running.size >= 8)
        assertEquals(running.sorted(), running)
        // The running time climbs with the audio read, ending between 800 and 1000 ms after one
        // second.
        assertTrue(running.last() in 800..1000)
        // The stopped packet shows the six-digit time, and the change from running to stopped ends
        // exactly one solve.
        assertEquals(StackmatPacket('S', 12_345, 6), packets.last())
        assertEquals(listOf(12_345L), solves)
    }

    @Test fun fiveDigitsInvertedAt48k() {
        val d = decoder(48_000)
        d.feed(StackmatSignal.render(0, StackmatState.READY, 48_000, digits = 5, inverted = true))
        d.feed(StackmatSignal.render(61_238, StackmatState.STOPPED, 48_000, digits = 5, inverted = true))
        // Five digits cannot show single milliseconds, so 61_238 decodes as 61_230. Inverted
        // polarity decodes the same way, and a READY packet has status 'A'.
        assertEquals(listOf(StackmatPacket('A', 0, 5), StackmatPacket('S', 61_230, 5)), packets)
        assertEquals(listOf(61_230L), solves)
    }

    @Test fun badChecksumIsRejected() {
        // Adding one to the last byte makes the packet invalid, so nothing is reported, yet a good
        // packet right after it still decodes.
        val bad = StackmatSignal.bytes(9_876, StackmatState.STOPPED).also { it[it.size - 1]++ }
        val d = decoder(44100)
        d.feed(StackmatSignal.render(bad, 44100))
        assertTrue(packets.isEmpty())
        d.feed(StackmatSignal.render(9_876, StackmatState.STOPPED, 44100))
        assertEquals(listOf(StackmatPacket('S', 9_876, 6)), packets)
    }
}
