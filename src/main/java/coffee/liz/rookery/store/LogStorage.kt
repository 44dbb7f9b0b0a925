package coffee.liz.rookery.store

/**
 * Append-only line log. Each instance keeps its own read position.
 */
interface LogStorage {
    fun append(lines: List<String>)

    /**
     * Returns lines not yet seen by this store instance, in append order.
     */
    fun readNew(): List<String>
}
