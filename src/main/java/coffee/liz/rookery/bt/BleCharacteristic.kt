package coffee.liz.rookery.bt

/**
 * One BLE GATT characteristic: its [uuid] and its capability [properties]
 * ("read", "write", "notify", …).
 */
data class BleCharacteristic(val uuid: String, val properties: Set<String> = emptySet())
