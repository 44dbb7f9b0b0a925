package coffee.liz.rookery.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow

/**
 * Short chiptune-style jingles rendered as mono 16-bit PCM at [SAMPLE_RATE]:
 *
 *  - **Two pulse voices** with 25%/50% duty, plus **a triangle** for the lower register.
 *  - **Per-note envelope**: fast attack, decay towards a sustain floor, then a linear
 *    release after the note ends.
 *  - **Slight vibrato** on sustained notes (depth ±0.3%, rate 6 Hz).
 *  - **Strict 16th-note grid** — every note is `(midi, startStep, lenSteps)`. BPM picks the
 *    step period.
 */
object Chime {
    const val SAMPLE_RATE = 44100

    /** A pulse/triangle tone of MIDI pitch [midi] (null is a rest) occupying steps
     *  [start]..[start+len). */
    data class Note(
        val midi: Int?,
        val start: Int,
        val len: Int,
        val voice: Voice = Voice.PULSE25,
        val vol: Double = 0.5,
    )

    enum class Voice { PULSE25, PULSE50, TRIANGLE }

    val PB = listOf(
        // ── melody ──
        Note(72, 0, 1), Note(76, 1, 1), Note(79, 2, 1),
        Note(84, 3, 3, Voice.PULSE50),
        Note(83, 6, 1),                                   //   resolves down a semitone
        Note(84, 7, 4, Voice.PULSE50),
        // ── bass (triangle), low register, sustained ──
        Note(48, 0, 3, Voice.TRIANGLE, 0.6), Note(55, 3, 3, Voice.TRIANGLE, 0.6),
        Note(60, 6, 5, Voice.TRIANGLE, 0.6),
        // ── accent ──
        Note(91, 8, 1, Voice.PULSE25, 0.25),
        Note(96, 9, 2, Voice.PULSE25, 0.2),               // final flourish
    )
    val AVERAGE_PB = listOf(
        Note(67, 0, 1), Note(72, 1, 1), Note(76, 2, 1), Note(79, 3, 2),
        Note(76, 5, 1), Note(79, 6, 4, Voice.PULSE50),
        Note(77, 10, 1), Note(81, 11, 1), Note(84, 12, 1), Note(89, 13, 5, Voice.PULSE50),
        Note(43, 0, 5, Voice.TRIANGLE, 0.6), Note(48, 5, 5, Voice.TRIANGLE, 0.6),
        Note(53, 10, 3, Voice.TRIANGLE, 0.6), Note(48, 13, 5, Voice.TRIANGLE, 0.6),
        Note(96, 14, 1, Voice.PULSE25, 0.2), Note(100, 15, 1, Voice.PULSE25, 0.2), Note(103, 16, 2, Voice.PULSE25, 0.2),
    )
    val EIGHT        = listOf(Note(81, 0, 1, Voice.PULSE50, 0.30))
    val TWELVE       = listOf(Note(81, 0, 1, Voice.PULSE50, 0.30), Note(81, 2, 1, Voice.PULSE50, 0.30))
    val DNF          = listOf(Note(64, 0, 1, Voice.PULSE50, 0.35), Note(57, 1, 2, Voice.PULSE50, 0.35))

    /**
     * Render [notes] on a 16th-note grid at [bpm], each note shaped by an
     * `attack → 0.65·decay-exp + 0.35 → release` envelope, with a light vibrato on sustains.
     * Rests (null pitch) are skipped.
     */
    fun render(
        notes: List<Note>,
        bpm: Int = 150,
        volume: Double = 0.35,
    ): ShortArray {
        // At 150 bpm a 16th-note step is 60·44100/150/4 = 4410 samples (100 ms).
        val step = 60.0 * SAMPLE_RATE / bpm / 4       // 16th-note period in samples
        // Two spare steps after the last note end leave room for the release tail, which is cut
        // off wherever it would pass `total`. An empty `notes` list throws here, because `maxOf`
        // has nothing to compare.
        val total = ((notes.maxOf { it.start + it.len } + 2) * step).toInt()
        val mix = DoubleArray(total)
        notes.forEach { n ->
            val midi = n.midi ?: return@forEach
            // Equal temperament with MIDI 69 at 440 Hz, so 72 gives about 523.25 Hz and 60 about
            // 261.63 Hz.
            val freq = 440.0 * 2.0.pow((midi - 69) / 12.0)
            val start = (n.start * step).toInt()
            val len = (n.len * step).toInt()
            // 0.04 s × 44100 = 1764 samples.
            val releaseFrames = 1764                      // 40 ms linear release after the note ends
            for (i in 0 until len + releaseFrames) {
                val idx = start + i
                if (idx >= total) break
                // ±0.3% vibrato at 6 Hz, only after the first 100 ms. It bends the pitch, so the
                // phase gains the integral of the 0.003·freq·sin wobble.
                val vib = if (i > SAMPLE_RATE / 10) 0.003 * freq / (2 * PI * 6.0) * (1 - cos(i * (2 * PI * 6.0) / SAMPLE_RATE)) else 0.0
                // Phase counts from the note's own start, so every note begins at phase 0.
                val cycles = i * freq / SAMPLE_RATE + vib
                val frac = cycles - kotlin.math.floor(cycles)
                val sq = when (n.voice) {
                    Voice.PULSE25 -> if (frac < 0.25) 1.0 else -1.0
                    Voice.PULSE50 -> if (frac < 0.5) 1.0 else -1.0
                    // Runs from 1 at frac 0, down to -1 at frac 0.5, and back to 1.
                    Voice.TRIANGLE -> 4 * kotlin.math.abs(frac - 0.5) - 1
                }
                // ~4 ms linear attack
                val att = kotlin.math.min(1.0, i / 176.4)
                // The decay time constant scales with note length, and the +1 keeps the divisor
                // non-zero when `len` is 0.
                val env = 0.65 * exp(-i / (len * 0.9 + 1)) + 0.35  // decay towards a 0.35 floor
                val rel = if (i < len) 1.0 else 1.0 - (i - len) / releaseFrames.toDouble()
                // Overlapping notes add together, so the mix can go past ±1.
                mix[idx] += sq * n.vol * att * env * rel
            }
        }
        val out = ShortArray(total)
        // The clamp keeps loud sums from wrapping around in `toShort`, and it stays symmetric at
        // ±32767.
        for (i in mix.indices) out[i] = (mix[i] * volume * Short.MAX_VALUE).coerceIn(-32767.0, 32767.0).toInt().toShort()
        return out
    }
}
