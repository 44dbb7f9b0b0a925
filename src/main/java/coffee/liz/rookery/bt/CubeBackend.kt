package coffee.liz.rookery.bt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Seams over the BLE transport: [scan] for cubes, and [connect] to one.
 */
interface CubeBackend {
    /** Scan for BLE-advertising devices. */
    fun scan(): Flow<BleAdvertisement>
    /** Connect to the cube at [address] within [scope], using [mac] as its MAC. */
    suspend fun connect(scope: CoroutineScope, address: String, mac: String): SmartCube
}
