package coffee.liz.rookery.bt

import kotlinx.coroutines.flow.Flow

/**
 * the parsed-layer contract the UI binds to.
 */
interface SmartCube {
    /** display name of the cube. */
    val name: String?

    /** the BLE address of the cube. */
    val address: String

    /** the cube event stream. */
    val events: Flow<SmartCubeEvent>

    /** request the battery level. */
    suspend fun requestBattery()
    /**
     * request facelet state. like the other requests it returns nothing, so watch events for the
     * reply.
     */
    suspend fun requestFacelets()

    /** request hardware info from the cube. */
    suspend fun requestHardware()

    /** declare the cube physically solved. */
    suspend fun resetToSolved()

    /** close the BLE link. */
    suspend fun disconnect()
}
