package coffee.liz.rookery.bt

/**
 * One BLE advertisement seen during a scan.
 *
 * Manufacturer data is a `manufacturerId -> payload` map and [serviceUuids] lists
 * the advertised service UUIDs. [address] identifies the advertising peer.
 */
data class BleAdvertisement(
    val address: String,
    val name: String?,
    val rssi: Int?,
    val manufacturerData: Map<Int, ByteArray> = emptyMap(),
    val serviceUuids: List<String> = emptyList(),
)
