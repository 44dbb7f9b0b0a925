/*
 * Parses a JSON backup string into a Result, but only after the root "app" field matches. The
 * word, note and image maps, the word-change history, per-pair stats, memo sessions, settings and
 * export time are then each read on their own. Pair keys are uppercased everywhere. Entries of the
 * wrong JSON shape are dropped instead of failing the whole import. All primitive reads go through
 * the private str and long helpers.
 */
package coffee.liz.rookery.importer

import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.WordChange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Parser for a Letter Pair Gym backup.
 * Unknown keys are ignored and malformed entries are skipped.
 */
object LetterPairGymImport {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * raw keeps the whole source object, so fields not mapped into the typed properties stay
     * reachable.
     */
    data class PairStats(
        val reps: Int,          // n
        val blanks: Int,        // m
        val slow: Int,          // s
        val latenciesMs: List<Long>, // l
        val recent: String,     // r
        val raw: JsonObject,    // original object
    )

    data class Result(
        val words: Map<String, String>,       // pair -> word
        val notes: Map<String, String>,       // pair -> note
        val images: Map<String, String>,      // pair -> image
        val history: List<WordChange>,
        val stats: Map<String, PairStats>,
        val memo: List<MemoSession>,
        val settings: JsonObject?,
        val exportedAt: String?,
    )

    fun parse(text: String): Result {
        val root = json.parseToJsonElement(text).jsonObject
        val app = root.str("app")
        /**
         * A missing or different app value throws IllegalArgumentException; invalid JSON or a
         * non-object root has already thrown above.
         */
        require(app == "letter-pair-gym") { "not a Letter Pair Gym backup (app = $app)" }

        fun strMap(key: String): Map<String, String> {
            val obj = root[key] as? JsonObject ?: return emptyMap()
            return obj.mapNotNull { (k, v) ->
                val sv = v as? JsonPrimitive ?: return@mapNotNull null
                // Blank and JSON null values are dropped, keys are uppercased and values trimmed,
                // so "ab": " Apple " becomes "AB" to "Apple"; keys differing only by case
                // collapse, with the later one winning in toMap.
                sv.contentOrNull?.takeIf { it.isNotBlank() }?.let { k.uppercase() to it.trim() }
            }.toMap()
        }

        val history = (root["wordHist"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val p = o.str("p")?.uppercase() ?: return@mapNotNull null
            WordChange(
                pair = p,
                from = o.str("from"),
                to = o.str("to"),
                at = o.long("d") ?: 0L,
                source = "letter-pair-gym",
            )
        }

        val stats = (root["stats"] as? JsonObject).orEmpty().mapNotNull { (k, v) ->
            val o = v as? JsonObject ?: return@mapNotNull null
            k.uppercase() to PairStats(
                reps = o.long("n")?.toInt() ?: 0,
                blanks = o.long("m")?.toInt() ?: 0,
                slow = o.long("s")?.toInt() ?: 0,
                latenciesMs = (o["l"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toLong() },
                recent = o.str("r").orEmpty(),
                raw = o,
            )
        }.toMap()

        val memo = (root["memoHist"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            MemoSession(
                at = o.long("d") ?: return@mapNotNull null,
                pairs = o.long("p")?.toInt() ?: 0,
                memoMs = o.long("ms") ?: 0L,
                recalled = o.long("ok")?.toInt() ?: 0,
            )
        }

        return Result(
            words = strMap("words"),
            notes = strMap("notes"),
            images = strMap("images"),
            history = history,
            stats = stats,
            memo = memo,
            settings = root["settings"] as? JsonObject,
            exportedAt = root.str("at"),
        )
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(k: String): Long? {
        val p = this[k] as? JsonPrimitive ?: return null
        // When the primitive is not an integer, it falls back to truncating the double, so 1.5
        // gives 1.
        return p.longOrNull ?: p.doubleOrNull?.toLong()
    }
}

/**
 * Returns the element when it is an object, otherwise a new empty object, including for null.
 */
fun JsonElement?.orEmptyObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
