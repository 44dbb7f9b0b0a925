package coffee.liz.rookery

import java.time.LocalDate
import java.util.UUID

/** Runs [block] while holding the monitor of [lock] and returns its result. */
fun <T> locked(lock: Any, block: () -> T): T = synchronized(lock) { block() }

/** ISO `YYYY-MM-DD` of today. */
fun today(): String = LocalDate.now().toString()

/** Wall-clock epoch millis. */
fun epochMillis(): Long = System.currentTimeMillis()

/** Monotonic millis, for measuring elapsed time. */
fun monoMillis(): Long = System.nanoTime() / 1_000_000L

/** A fresh 16-character hex id. */
fun randomId(): String = UUID.randomUUID().toString().replace("-", "").take(16)
