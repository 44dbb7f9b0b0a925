package coffee.liz.rookery.bt

private const val FACES = "URFDLB"

/**
 * Face indexes 0..5 into URFDLB. Direction 1 adds a prime, and every other value gives a plain
 * turn.
 */
internal fun moveName(face: Int, direction: Int) =
    "${FACES[face]}${if (direction == 1) "'" else ""}"

/**
 * Bytes past head stay zero. A head longer than size throws.
 */
internal fun msgOf(size: Int, vararg head: Int): ByteArray =
    ByteArray(size).also { b -> head.forEachIndexed { i, v -> b[i] = v.toByte() } }

private fun signed15(q: Int): Double {
    // Bit 15 is the sign and the low 15 bits the magnitude. For example, 0xBFFF gives
    // -16383/32767, about -0.5.
    val sign = 1 - (q shr 15) * 2
    return sign * (q and 0x7FFF).toDouble() / 0x7FFF
}

/**
 * 4-bit sign-magnitude, so 0b1011 gives -3 and 0b0011 gives 3.
 */
private fun signed3(v: Int) = (1 - (v shr 3) * 2) * (v and 7)

// Block layout: cp(3[7]) co(2[7]) ep(4[11]) eo(1[11]).
/**
Read 7 CP / 7 CO / 11 EP / 11 EO fields from a GAN-protocol state block
and complete the cube state from them.
 */
internal fun readState(r: GanBitReader, cpAt: Int, coAt: Int, epAt: Int, eoAt: Int): CubeState {
    // Fields are packed back to back at 3, 2, 4 and 1 bits each.
    val cp = List(7) { r.bits(cpAt + it * 3, 3) }
    val co = List(7) { r.bits(coAt + it * 2, 2) }
    val ep = List(11) { r.bits(epAt + it * 4, 4) }
    val eo = List(11) { r.bits(eoAt + it, 1) }
    return GanFacelets.complete(cp, co, ep, eo)
}

internal fun facelets(state: CubeState, serial: Int) =
    SmartCubeEvent.Facelets(GanFacelets.toKociemba(state), serial, state)

// Four 16-bit quaternion components starting at [at]; angular
// velocities follow at +64 (4 bits each).
internal fun gyro(r: GanBitReader, at: Int) =
    SmartCubeEvent.Gyro(
        quaternion = Quaternion(
            signed15(r.bits(at + 16, 16)), signed15(r.bits(at + 32, 16)),
            signed15(r.bits(at + 48, 16)), signed15(r.bits(at, 16)),
        ),
        velocity = AngularVelocity(signed3(r.bits(at + 64, 4)), signed3(r.bits(at + 68, 4)), signed3(r.bits(at + 72, 4))),
    )
