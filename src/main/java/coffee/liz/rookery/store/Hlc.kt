/*
 * Hybrid clock stamps ordered by wall, then counter, then node, with a fixed-width string form
 * that parse reads back.
 */
package coffee.liz.rookery.store

/**
 * Hybrid logical clock. Lexicographic string order == causal order.
 */
data class Hlc(val wall: Long, val counter: Int, val node: String) : Comparable<Hlc> {
    override fun compareTo(other: Hlc): Int =
        compareValuesBy(this, other, Hlc::wall, Hlc::counter, Hlc::node)

    /**
     * Wall 42, counter 26, node n1 gives 0000000000042-001a-n1.
     */
    override fun toString() =
        "${wall.toString().padStart(13, '0')}-${counter.toString(16).padStart(4, '0')}-$node"

    companion object {
        fun parse(s: String): Hlc {
            val a = s.indexOf('-')
            // Splitting stops at the second dash, so node may contain dashes.
            val b = s.indexOf('-', a + 1)
            require(a > 0 && b > a) { "bad hlc: $s" }
            return Hlc(s.substring(0, a).toLong(), s.substring(a + 1, b).toInt(16), s.substring(b + 1))
        }
    }
}
