package coffee.liz.rookery.bt

import coffee.liz.rookery.monoMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Connects to a GAN/Moyu smart cube:
 * connect -> discover services -> derive generation + AES key -> build encrypter +
 * protocol driver -> subscribe to the cube's state characteristic -> [GanSmartCube].
 *
 * The state characteristic is subscribed only after the encrypter exists.
 *
 * On any failure after the connection is made, the connection is torn down before
 * the error propagates.
 *
 * @param transport BLE transport abstraction.
 * @param aes AES-128 provider feeding [GanEncrypter].
 * @param clock millisecond clock handed to the protocol driver (defaults to [monoMillis]).
 */
class GanCubeConnector(
    private val transport: BleTransport,
    private val aes: Aes128,
    private val clock: () -> Long = ::monoMillis,
) {

    /**
     * Connect to the GAN cube identified by [address] and return it as a [SmartCube].
     * The cube's event flow is owned by [scope].
     *
     * @param mac MAC handed to [GanEncrypter]; defaults to [address].
     * @throws IllegalStateException if the peripheral does not advertise a recognised GAN/MG service.
     */
    suspend fun connect(scope: CoroutineScope, address: String, mac: String = address): SmartCube {
        // Opened outside the try: if connecting itself fails, there is no connection to tear down.
        val conn = transport.connect(address)
        try {
            val services = conn.discoverServices()
            // An unknown service set fails here, inside the try, so the new connection is still
            // closed before the error escapes.
            val gen = GanGeneration.fromServiceUuids(services.map { it.uuid })
                ?: error("No GAN cube service found on $address - wrong or unsupported cube model")

            // GEN2 keys a Moyu AI cube apart from a plain GAN/MG one via its
            // device-name prefix; a null name falls to the default key.
            // GEN3/GEN4 always use the default key.
            val keyIv = when (gen) {
                GanGeneration.GEN2 ->
                    if (conn.name?.startsWith("AiCube") == true) GanDefinitions.MOYU_AI_KEY
                    else GanDefinitions.GAN_KEY
                GanGeneration.GEN3, GanGeneration.GEN4 -> GanDefinitions.GAN_KEY
            }
            val encrypter = GanEncrypter(aes, keyIv, mac)

            // Both `when` blocks cover every GanGeneration, so adding a generation will not
            // compile until it has a key and a driver.
            val driver: GanProtocolDriver =
                when (gen) {
                    GanGeneration.GEN2 -> GanGen2ProtocolDriver(clock)
                    GanGeneration.GEN3 -> GanGen3ProtocolDriver(clock)
                    GanGeneration.GEN4 -> GanGen4ProtocolDriver(clock)
                }

            // Subscribed only once the encrypter exists.
            val notifications = conn.subscribe(gen.service, gen.state)

            // On success, the connection passes to GanSmartCube, and this method never closes it.
            return GanSmartCube(scope, conn, gen, encrypter, driver, notifications)
        } catch (t: Throwable) {
            // A failing disconnect must not hide the original error.
            withContext(NonCancellable) { runCatching { conn.disconnect() } }
            // NonCancellable lets the disconnect run even when this coroutine was cancelled. The
            // original throwable, cancellation included, is then rethrown.
            throw t
        }
    }

    /**
     * One match is enough, and the checks short-circuit. A null name fails only the first test, so
     * the later tests still run.
     */
    companion object {
        /**
         * Whether [adv] looks like a GAN/Moyu cube. Checked, in order, by:
         * a known device-name prefix ([GanDefinitions.NAME_PREFIXES]); a
         * recognised GAN/MG GATT service UUID in [BleAdvertisement.serviceUuids];
         * or manufacturer data whose embedded MAC matches [BleAdvertisement.address]
         * ignoring case.
         */
        fun isGanCube(adv: BleAdvertisement): Boolean =
            GanDefinitions.NAME_PREFIXES.any { adv.name?.startsWith(it) == true } ||
                GanGeneration.fromServiceUuids(adv.serviceUuids) != null ||
                GanDefinitions.macFromManufacturerData(adv.manufacturerData)
                    ?.equals(adv.address, ignoreCase = true) == true
    }
}
