/*
 * A single field write on an entity, carried as one JSON line.
 */
package coffee.liz.rookery.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Op(
    val t: String, // HLC
    val c: String, // collection
    val id: String, // entity id
    val f: String, // field name
    val v: JsonElement, // value
) {
    /**
     * Reparsed on each access; a malformed t throws.
     */
    val hlc get() = Hlc.parse(t)

    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        val json = Json { ignoreUnknownKeys = true }
        // Undecodable lines yield null instead of throwing.
        fun decode(line: String): Op? = runCatching { json.decodeFromString(serializer(), line) }.getOrNull()
    }
}
