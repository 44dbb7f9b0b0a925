/*
 * Adapts a Kable Peripheral to the BleConnection interface, turning service and characteristic
 * UUID strings into Kable characteristic references for reads, writes and subscriptions. Service
 * listing and the write-type choice both read the peripheral's current services value without
 * starting a discovery, so they find nothing until that list has been filled. Disconnects are
 * exposed as a flow of Unit.
 */
package coffee.liz.rookery.bt

import com.juul.kable.Peripheral
import com.juul.kable.State
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf
import com.juul.kable.write
import java.io.IOException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

internal class KableConnection(
    private val peripheral: Peripheral,
    override val address: String,
    override val name: String?,
) : BleConnection {
    /**
     * Emits once for each Disconnected state the peripheral reports, whatever its status; map {}
     * drops the state's details.
     */
    override val disconnected: Flow<Unit> = peripheral.state
        .filterIsInstance<State.Disconnected>()
        .map {}

    /**
     * A null services value, meaning nothing has been discovered yet, gives an empty list instead
     * of failing.
     */
    override suspend fun discoverServices(): List<BleService> =
        (peripheral.services.value ?: emptyList()).map { svc ->
            BleService(
                svc.serviceUuid.toString(),
                svc.characteristics.map { c ->
                    BleCharacteristic(c.characteristicUuid.toString())
                },
            )
        }

    @Throws(IOException::class)
    override suspend fun read(service: String, characteristic: String): ByteArray =
        peripheral.read(characteristicOf(service, characteristic))

    override suspend fun write(service: String, characteristic: String, value: ByteArray) {
        // UUIDs are compared case-insensitively, so callers may pass them in either case.
        val svc = peripheral.services.value
            ?.firstOrNull { it.serviceUuid.toString().equals(service, ignoreCase = true) }
        val ch = svc?.characteristics
            ?.firstOrNull { it.characteristicUuid.toString().equals(characteristic, ignoreCase = true) }

        // Only drop to WithoutResponse when the discovered characteristic has no WRITE property.
        // If the characteristic can't be found, keep WithResponse.
        val writeType =
            if (ch != null && !ch.properties.write) WriteType.WithoutResponse
            else WriteType.WithResponse
        peripheral.write(characteristicOf(service, characteristic), value, writeType)
    }

    /**
     * Kable's observe flow is returned unchanged, so the subscription's lifetime follows the
     * caller's collection.
     */
    override suspend fun subscribe(service: String, characteristic: String): Flow<ByteArray> =
        peripheral.observe(characteristicOf(service, characteristic))

    override suspend fun disconnect() {
        // Best-effort: failures from either step are ignored.
        runCatching { peripheral.disconnect() }
        // Each step is wrapped separately, so cancel still runs when disconnect throws.
        runCatching { peripheral.cancel() }
    }
}
