package coffee.liz.rookery.stackmat

/** One frame off the wire, already validated against its own checksum byte. */
public data class StackmatPacket(
    val status: Char,   // ' ' running, 'L'/'R'/'C'/'A' hands down, 'A' ready
    val ms: Long,        // time on the clock
    val digits: Int,     // number of time digits in the frame, 5 or 6
) {
    /** The clock is running. */
    public val running: Boolean get() = status == ' '

    /** The timer is ready to start. */
    public val ready: Boolean get() = status == 'A'

    /** A hand is on the sensors. */
    public val handsDown: Boolean get() = status == 'L' || status == 'R' || status == 'C' || status == 'A'
}
