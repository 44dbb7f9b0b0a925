package coffee.liz.rookery.store

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Typed accessors over a [Replica] entity's raw fields.
 *
 * They return `null` for a missing field **and** for JSON `null`.
 */

internal fun Map<String, JsonElement>.str(f: String): String? = (get(f) as? JsonPrimitive)
    ?.takeUnless { get(f) is JsonNull }?.contentOrNull

/**
 * Non-integral numbers such as 1.5 give null rather than a truncated value.
 */
internal fun Map<String, JsonElement>.long(f: String): Long? = (get(f) as? JsonPrimitive)?.longOrNull

/**
 * Only the content true or false maps to a Boolean; anything else gives null.
 */
internal fun Map<String, JsonElement>.bool(f: String): Boolean? = (get(f) as? JsonPrimitive)?.booleanOrNull
