package coffee.liz.rookery.model

/** Format a solve time from milliseconds; round=true rounds to the nearest hundredth. */
fun formatTime(ms: Long?, round: Boolean = false): String {
    if (ms == null) return "-"
    if (ms == Long.MAX_VALUE) return "DNF"
    // Adding 5 before dividing rounds to the nearest centisecond: 12345 ms gives 12.35 rounded and
    // 12.34 otherwise.
    val cs = ((if (round) ms + 5 else ms) / 10)
    val m = cs / 6000
    val s = (cs / 100) % 60
    val c = cs % 100
    val frac = "." + c.toString().padStart(2, '0')
    return if (m > 0) "$m:${s.toString().padStart(2, '0')}$frac" else "$s$frac"
}

/** Format a solve's time including DNF / +2 penalties. */
fun formatSolve(s: Solve): String = when (s.penalty) {
    Penalty.NONE -> formatTime(s.ms, false)
    // Shows the time with 2000 ms added, e.g. 10000 shows as 12.00+.
    Penalty.PLUS2 -> formatTime(s.ms + 2000, false) + "+"
    Penalty.DNF -> "DNF(" + formatTime(s.ms, false) + ")"
}
