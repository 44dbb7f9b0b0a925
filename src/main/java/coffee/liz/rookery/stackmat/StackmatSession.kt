package coffee.liz.rookery.stackmat

/**
 * Turns packets into solves. A stopped time counts as a solve once, after the clock has
 * been seen running or reset since the last solve.
 */
public class StackmatSession(private val onSolve: (ms: Long) -> Unit) {
    public var last: StackmatPacket?
        private set

    private var armed = false
    init { last = null }

    public fun packet(p: StackmatPacket) {
        last = p
        // A running or zeroed clock arms the next solve.
        if (p.running || p.ms == 0L) {
            armed = true
            return
        }
        if (p.status != 'S' || !armed) return
        // Disarming makes repeated stopped packets report the solve only once.
        armed = false
        onSolve(p.ms)
    }
}
