package coffee.liz.rookery.bt

import java.io.IOException

import kotlinx.coroutines.flow.Flow

/**
 * A live connection to one BLE peripheral: GATT discovery and the characteristic
 * read/write/notify traffic a protocol driver needs.
 */
interface BleConnection {
    /** Peripheral device name. */
    val name: String?

    /** Peripheral address identifying this connection. */
    val address: String

    /** GATT discovery: the services and characteristics this peripheral exposes. */
    suspend fun discoverServices(): List<BleService>

    /** Read the current value of [characteristic] within [service]. */
    @Throws(IOException::class)
    suspend fun read(service: String, characteristic: String): ByteArray

    /** Write [value] to [characteristic] within [service]. */
    suspend fun write(service: String, characteristic: String, value: ByteArray)

    /** Enable notifications on [characteristic] and stream its values. */
    suspend fun subscribe(service: String, characteristic: String): Flow<ByteArray>

    /** Emits when the peripheral's link drops. */
    val disconnected: Flow<Unit>

    /** Tear down the connection. */
    suspend fun disconnect()
}
