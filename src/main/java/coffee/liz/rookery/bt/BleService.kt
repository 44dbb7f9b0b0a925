package coffee.liz.rookery.bt

/** A GATT service as discovered: its [uuid] and child [characteristics]. */
data class BleService(val uuid: String, val characteristics: List<BleCharacteristic>)
