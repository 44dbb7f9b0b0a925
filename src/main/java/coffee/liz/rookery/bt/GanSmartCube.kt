/*
 * Wraps a BLE connection to a GAN cube. Each incoming notification is decrypted and handed to the
 * protocol driver, and the events the driver returns are broadcast on a shared flow. A loop also
 * polls the driver every 150 ms for events of its own. Commands go the other way: the driver
 * builds them, then they are encrypted and written one at a time. All coroutines run in a child
 * scope that is cancelled once, on the first disconnect signal or an explicit disconnect.
 */
package coffee.liz.rookery.bt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class GanSmartCube(
    parent: CoroutineScope,
    private val conn: BleConnection,
    val generation: GanGeneration,
    internal val encrypter: GanEncrypter,
    internal val driver: GanProtocolDriver,
    notifications: Flow<ByteArray>,
) : SmartCube, GanRawConnection {

    override val name: String? get() = conn.name
    override val address: String get() = conn.address

    /**
     * The SupervisorJob is parented to the caller's Job, so cancelling the parent stops these
     * loops. A failing child does not cancel its siblings.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    /**
     * With a 1024-slot buffer and DROP_OLDEST, emit never suspends, so slow collectors lose the
     * oldest events instead of stalling notification handling.
     */
    private val _events = MutableSharedFlow<SmartCubeEvent>(extraBufferCapacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<SmartCubeEvent> = _events.asSharedFlow()

    private val writeLock = Mutex()
    /**
     * Both the notification path and the tick loop call the driver, and this lock keeps those
     * calls from overlapping.
     */
    internal val driverLock = Mutex()
    private var closed = false

    init {
        // UNDISPATCHED starts collecting before the constructor returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            notifications.collect { raw ->
                if (raw.size < 16) return@collect
                val plain = encrypter.decrypt(raw)
                val events = driverLock.withLock { driver.handleStateEvent(this@GanSmartCube, plain) }
                events.forEach { _events.emit(it) }
            }
        }
        // Periodically lets the driver produce events of its own.
        scope.launch {
            while (true) {
                delay(150)
                val events = driverLock.withLock { driver.tick(this@GanSmartCube) }
                events.forEach { _events.emit(it) }
            }
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            conn.disconnected.first()
            finish()
        }
    }

    private fun finish() {
        // The flag ensures that Disconnected is emitted once and the scope is cancelled once, even
        // though both the watcher and disconnect() reach this point.
        if (closed) return
        closed = true
        _events.tryEmit(SmartCubeEvent.Disconnected)
        scope.cancel()
    }

    override suspend fun sendCommandMessage(message: ByteArray) {
        // Encryption and write share the lock, so messages reach the connection in the order they
        // were encrypted.
        writeLock.withLock {
            val enc = encrypter.encrypt(message)
            conn.write(generation.service, generation.command, enc)
        }
    }

    private suspend fun send(cmd: GanCommand) {
        sendCommandMessage(driver.createCommandMessage(cmd))
    }

    override suspend fun requestFacelets() = send(GanCommand.REQUEST_FACELETS)
    override suspend fun requestBattery() = send(GanCommand.REQUEST_BATTERY)
    override suspend fun requestHardware() = send(GanCommand.REQUEST_HARDWARE)
    override suspend fun resetToSolved() = send(GanCommand.REQUEST_RESET)

    override suspend fun disconnect() {
        // NonCancellable lets teardown finish even if the caller is cancelled, and runCatching
        // ensures a failing disconnect still reaches finish().
        withContext(NonCancellable) {
            runCatching { conn.disconnect() }
            finish()
        }
    }
}
