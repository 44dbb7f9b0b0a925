package coffee.liz.rookery.store

import coffee.liz.rookery.locked
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The store: one log + one replica + one HLC clock.
 *
 * - [transact] a batch of LWW writes (stamp → append to log → apply to replica, one lock).
 * - [sync] merge new lines from storage into the replica.
 * - [read] a consistent view of derived state.
 * - [version] ticks when the replica changes, so observers can refresh. All reads are
 *   synchronous off the replica.
 */
class Store(
    val nodeId: String,
    private val log: LogStorage,
    val blobs: BlobStore,
    now: () -> Long,
) {
    private val clock = HlcClock(nodeId, now)
    private val replica = Replica()
    private val lock = Any()

    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    init {
        // Replays the existing log first, so the clock has observed stored stamps before the first
        // transact ticks it.
        sync()   // rebuild derived state from any existing log
    }

    /** Apply a batch of writes atomically and durably. */
    fun transact(block: Tx.() -> Unit) {
        locked(lock) {
            val tx = Tx(clock)
            tx.block()
            // An empty batch writes nothing and leaves version unchanged.
            if (tx.ops.isEmpty()) return@locked
            // If append throws, the replica is untouched, so it never holds ops the log lacks.
            log.append(tx.ops.map { it.encode() })            // durable first (append-before-apply)
            var changed = false
            for (op in tx.ops) if (replica.apply(op)) changed = true
            // Bumps version once per batch, however many fields changed.
            if (changed) _version.value++
        }
    }

    /** Merge any lines not yet seen into the replica. Returns ops applied. */
    fun sync(): Int = locked(lock) {
        var applied = 0
        for (line in log.readNew()) {
            // Undecodable lines are skipped without error.
            val op = Op.decode(line) ?: continue
            // Observes every decoded stamp, even from ops the replica then rejects.
            clock.observe(op.hlc)                          // keep this node's clock ahead of merged data
            // Counts only ops that changed state, so re-read lines already held add nothing.
            if (replica.apply(op)) applied++
        }
        if (applied > 0) _version.value++
        applied
    }

    fun <T> read(block: (Replica) -> T): T = locked(lock) { block(replica) }

    /** An atomic writer that stamps a whole batch from one clock. */
    class Tx internal constructor(private val clock: HlcClock) {
        /**
         * Kept in call order. Each op gets its own tick() at the time set is called.
         */
        internal val ops = mutableListOf<Op>()

        fun set(c: String, id: String, f: String, v: JsonElement) {
            ops.add(Op(clock.tick().toString(), c, id, f, v))
        }

        /**
         * A null string becomes JSON null, which str() reads back as null.
         */
        fun set(c: String, id: String, f: String, v: String?) = set(c, id, f, JsonPrimitive(v) as JsonElement)
        fun set(c: String, id: String, f: String, v: Number) = set(c, id, f, JsonPrimitive(v) as JsonElement)
        fun set(c: String, id: String, f: String, v: Boolean) = set(c, id, f, JsonPrimitive(v) as JsonElement)

        /** Tombstone an entity (delete-wins). */
        fun delete(c: String, id: String) = set(c, id, "_del", true)
    }
}
