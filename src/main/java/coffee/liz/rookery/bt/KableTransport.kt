package coffee.liz.rookery.bt

import coffee.liz.rookery.locked
import com.juul.kable.Peripheral
import com.juul.kable.PlatformAdvertisement
import com.juul.kable.Scanner
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * the Kable-backed [BleTransport].
 *
 * ### Scan → connect → address
 * [scan] maps every Kable advertisement to a [BleAdvertisement] and remembers the
 * latest advertisement per address. [connect] looks that advertisement up; on a cold
 * connect (nothing seen yet) it runs a short scan for the address instead. if the cube
 * still isn't heard it fails loud rather than hanging.
 */
class KableTransport : BleTransport {
    /** address → latest PlatformAdvertisement, for the connect-by-address lookup. */
    internal val seen = HashMap<String, PlatformAdvertisement>()

    /**
     * a fresh Scanner runs for each collection. entries in seen are overwritten per address and
     * not removed here, so connect can still use one after the scan stops.
     */
    override fun scan(): Flow<BleAdvertisement> = Scanner().advertisements.map { ad ->
        val address = ad.identifier
        // remember the advertisement so connect can find it by address
        synchronized(seen) { seen[address] = ad }
        // the name falls back to peripheralName, and manufacturer data becomes a one-entry map
        // keyed by company code, or empty when absent.
        BleAdvertisement(
            address = address,
            name = ad.name ?: ad.peripheralName,
            rssi = ad.rssi,
            manufacturerData = ad.manufacturerData?.let { mapOf(it.code to it.data) } ?: emptyMap(),
            serviceUuids = ad.uuids.map { it.toString() },
        )
    }

    override suspend fun connect(address: String): BleConnection {
        // use the latest advertisement seen by the scan for this address; if there is
        // none, scan briefly for it, and give up loud if nothing shows up.
        val advertisement = synchronized(seen) { seen[address] }
            ?: withTimeoutOrNull(COLD_REACQUIRE_MS) {
                // first stops the scan at the matching address. after 12 s the timeout yields null
                // and the error below throws.
                Scanner().advertisements.first { it.identifier == address }
            }
            ?: error("can't hear that cube. turn it to wake it, then try again")
        val peripheral = Peripheral(advertisement)
        try {
            peripheral.connect()
        } catch (e: Exception) {
            // release what connect started. a late close failure should not hide
            // the real connect failure.
            runCatching { peripheral.cancel() }
            throw e
        }
        // the name is null when neither advertisement field carries one.
        return KableConnection(peripheral, address, advertisement.name ?: advertisement.peripheralName)
    }

    /** runs [block] while holding [lock], via the platform lock helper. */
    internal fun <T> synchronized(lock: Any, block: () -> T): T = locked(lock, block)

    private companion object {
        // how long a cold connect scans for the cube before giving up.
        const val COLD_REACQUIRE_MS = 12_000L
    }
}
