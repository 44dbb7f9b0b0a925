package coffee.liz.rookery.bt

/** GAN cube BLE GATT UUIDs and authentication keys. */
object GanDefinitions {
    // GEN2 (also used by Moyu AI cubes)
    const val GEN2_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dc4179"
    const val GEN2_COMMAND = "28be4a4a-cd67-11e9-a32f-2a2ae2dbcce4"
    const val GEN2_STATE = "28be4cb6-cd67-11e9-a32f-2a2ae2dbcce4"

    // GEN3
    const val GEN3_SERVICE = "8653000a-43e6-47b7-9cb0-5fc21d4ae340"
    const val GEN3_COMMAND = "8653000c-43e6-47b7-9cb0-5fc21d4ae340"
    const val GEN3_STATE = "8653000b-43e6-47b7-9cb0-5fc21d4ae340"

    // GEN4
    const val GEN4_SERVICE = "00000010-0000-fff7-fff6-fff5fff4fff0"
    const val GEN4_COMMAND = "0000fff5-0000-1000-8000-00805f9b34fb"
    const val GEN4_STATE = "0000fff6-0000-1000-8000-00805f9b34fb"

    /** Device-name prefixes used to identify a GAN/Moyu cube from an advertisement. */
    val NAME_PREFIXES: List<String> = listOf("GAN", "MG", "AiCube")

    /**
     * Takes Ints so bytes can be written as unsigned hex. Values above 0x7F wrap, e.g. 0xA5
     * becomes -91.
     */
    private fun bytes(vararg v: Int): ByteArray = ByteArray(v.size) { v[it].toByte() }

    /** Default GAN authentication key + IV. */
    val GAN_KEY: KeyIv = KeyIv(
        bytes(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00),
        bytes(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00),
    )

    /** Moyu AI cube authentication key + IV. */
    val MOYU_AI_KEY: KeyIv = KeyIv(
        bytes(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00),
        bytes(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00),
    )

    /** An AES key paired with its IV. */
    class KeyIv(val key: ByteArray, val iv: ByteArray)

    /**
     * Whether [cic] is the Moyu/GAN manufacturer id - `(cic & 0xFF) == 1`.
     */
    fun isGanCic(cic: Int): Boolean = (cic and 0xFF) == 1

    /**
     * A key-derivation salt: the MAC's 6 bytes reversed.
     * Throws if the MAC does not split into six `:`/`-`/whitespace-separated parts.
     */
    fun saltFromMac(mac: String): ByteArray {
        // Runs of separators collapse, so "01 - 23" splits like "01-23". Trimming stops outer
        // whitespace from adding empty parts.
        val parts = mac.trim().split("[:\\-\\s]+".toRegex())
        require(parts.size == 6) { "MAC must have 6 bytes: $mac" }
        // The order is reversed: "01:23:45:67:89:AB" gives bytes AB 89 67 45 23 01. A part that is
        // not hex throws NumberFormatException.
        return ByteArray(6) { parts[5 - it].toInt(16).toByte() }
    }

    /**
     * Recover the cube MAC from its manufacturer data: the last six of the
     * payload's first (up to) nine bytes, reversed, as uppercase hex.
     *
     * Gated on [isGanCic]. Returns null when no GAN entry exists or its
     * payload is shorter than six bytes.
     */
    fun macFromManufacturerData(data: Map<Int, ByteArray>): String? {
        // Takes the first matching entry in map order. Any id whose low byte is 1 matches, e.g.
        // 0x0001 and 0x0101.
        val payload = data.entries.firstOrNull { isGanCic(it.key) }?.value ?: return null
        val view = payload.copyOfRange(0, minOf(9, payload.size))
        if (view.size < 6) return null
        // Reads from the end of the view. A payload 01..0A gives "09:08:07:06:05:04" because bytes
        // past the ninth are dropped.
        return (1..6).joinToString(":") {
            (view[view.size - it].toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
        }
    }
}
