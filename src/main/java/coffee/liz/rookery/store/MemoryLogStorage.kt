package coffee.liz.rookery.store

/** In-process storage. Two instances can share a list. */
class MemoryLogStorage(private val shared: MutableList<String> = mutableListOf()) : LogStorage {
    private var read = 0
    override fun append(lines: List<String>) { shared.addAll(lines) }
    /**
     * Copies the slice before moving the cursor, so later appends never change the returned list.
     */
    override fun readNew(): List<String> = shared.subList(read, shared.size).toList().also { read = shared.size }
}
