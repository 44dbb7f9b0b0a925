/*
 * Identifies which generation of the GATT protocol a device speaks from its advertised service
 * UUIDs. Each entry carries its service, command-characteristic and state-characteristic UUIDs.
 */
package coffee.liz.rookery.bt

/** GATT service/char UUIDs identifying a GAN-family connection. */
enum class GanGeneration(val service: String, val command: String, val state: String) {
    GEN2("6e400001-b5a3-f393-e0a9-e50e24dc4179", "28be4a4a-cd67-11e9-a32f-2a2ae2dbcce4",
        "28be4cb6-cd67-11e9-a32f-2a2ae2dbcce4"),
    GEN3("8653000a-43e6-47b7-9cb0-5fc21d4ae340", "8653000c-43e6-47b7-9cb0-5fc21d4ae340",
        "8653000b-43e6-47b7-9cb0-5fc21d4ae340"),
    GEN4("00000010-0000-fff7-fff6-fff5fff4fff0", "0000fff5-0000-1000-8000-00805f9b34fb",
        "0000fff6-0000-1000-8000-00805f9b34fb"),
    ;

    companion object {
        /** The generation whose `service` is among [uuids], matched case-insensitively. */
        fun fromServiceUuids(uuids: Collection<String>): GanGeneration? {
            // The stored UUIDs are lowercase, so lowercasing the input makes the match
            // case-insensitive.
            val present = uuids.mapTo(mutableSetOf()) { it.lowercase() }
            // If several services are present, the first entry in declaration order wins; if none
            // match, the result is null.
            return entries.firstOrNull { it.service in present }
        }
    }
}
