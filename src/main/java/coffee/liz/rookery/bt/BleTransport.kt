package coffee.liz.rookery.bt

import kotlinx.coroutines.flow.Flow

/**
 * The seam between protocol/driver code and a BLE stack.
 */
interface BleTransport {
    /** Scan for advertising peripherals, emitting one [BleAdvertisement] per advertisement seen. */
    fun scan(): Flow<BleAdvertisement>

    /** Connect to the peripheral at [address], returning a live [BleConnection]. */
    suspend fun connect(address: String): BleConnection
}
