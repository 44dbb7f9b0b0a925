package coffee.liz.rookery.store

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Derived, disposable view of a replica — rebuilt by replaying the log. */
class Replica {
    class Cell(val t: String, val v: JsonElement)

    private val data = HashMap<String, HashMap<String, HashMap<String, Cell>>>()   // c → id → f → cell

    /** Apply one op. Returns true if it changed state (false = not newer than what we hold). */
    fun apply(op: Op): Boolean {
        /**
         * The collection and entity maps are created even when the op is then rejected.
         */
        val entity = data.getOrPut(op.c) { HashMap() }.getOrPut(op.id) { HashMap() }
        val current = entity[op.f]
        /**
         * A tie counts as not newer, so replaying an op already held returns false and leaves the
         * cell unchanged.
         */
        if (current != null && Hlc.parse(current.t) >= op.hlc) return false
        /**
         * Keeps the op's stamp text so later ops and fieldStamp compare against it.
         */
        entity[op.f] = Cell(op.t, op.v)
        return true
    }

    /** Live entities of a collection: field → value, excluding any marked `_del`. */
    fun entities(c: String): Map<String, Map<String, JsonElement>> =
        (data[c] ?: emptyMap())
            .filterValues { fields ->
                (fields["_del"]?.v as? JsonPrimitive)?.booleanOrNull != true
            }
            .mapValues { (_, fields) -> fields.mapValues { (_, cell) -> cell.v } }

    /**
     * Null both for an unknown id and for one whose `_del` is true.
     */
    fun entity(c: String, id: String): Map<String, JsonElement>? = entities(c)[id]

    /** Last-write-wins stamp of one field. */
    fun fieldStamp(c: String, id: String, f: String): String? = data[c]?.get(id)?.get(f)?.t
}
