package coffee.liz.rookery.importer

import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Session
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.util.fnv64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Imports a csTimer JSON export. Schema: top-level "session<N>" arrays of
 * [[penalty, timeMs], scramble, comment, dateUnixSeconds, [moves, ...]], plus
 * properties.sessionData = {n: {name, opt:{scrType,...}}} and optional properties.giiMacMap.
 */
object CsTimerImport {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    data class Result(
        val sessions: List<Session>,
        val solves: List<Solve>,
        val devices: List<CubeDevice>,
        val warnings: List<String>,
    )

    fun parse(text: String): Result {
        /**
         * A root that is not a JSON object throws, failing the whole import.
         */
        val root = json.parseToJsonElement(text).jsonObject
        val props = root["properties"] as? JsonObject
        val sessionData = props?.get("sessionData")?.embeddedObject()
        val warnings = mutableListOf<String>()
        val sessionsOut = LinkedHashMap<String, Session>()
        val solvesOut = mutableListOf<Solve>()
        /**
         * Numeric sort puts session2 before session10; a non-numeric suffix sorts as 0.
         */
        root.keys.filter { it.startsWith("session") }
            .sortedBy { it.removePrefix("session").toIntOrNull() ?: 0 }
            .forEach { key ->
                val num = key.removePrefix("session")
                val meta = sessionData?.get(num) as? JsonObject
                val name = (meta?.get("name") as? JsonPrimitive)?.contentOrNull ?: num
                val opt = meta?.get("opt") as? JsonObject
                val scrType = (opt?.get("scrType") as? JsonPrimitive)?.contentOrNull
                val sessionEvent = EventGuess.fromCsTimerType(scrType)
                if (scrType != null && sessionEvent == null)
                    warnings += "session $name: unknown scramble type '$scrType', guessing per solve"

                root[key].asArray()?.forEachIndexed { i, el ->
                    try {
                        val arr = el as? JsonArray ?: return@forEachIndexed
                        val timeArr = arr[0].jsonArray
                        // Negative penalty means DNF, positive means +2 (e.g. 2000), and missing
                        // or zero means none.
                        val pen = timeArr[0].jsonPrimitive.longOrNull ?: 0
                        // Entries without a numeric time are dropped with no warning.
                        val ms = timeArr[1].jsonPrimitive.longOrNull ?: return@forEachIndexed
                        val scramble = arr.getOrNull(1)?.jsonPrimitive?.contentOrNull ?: ""
                        val comment = arr.getOrNull(2)?.jsonPrimitive?.contentOrNull ?: ""
                        // csTimer stores Unix seconds; ×1000 gives millis, e.g. 1700000000 becomes
                        // 1700000000000. A missing date gives 0.
                        val at = (arr.getOrNull(3)?.jsonPrimitive?.longOrNull ?: 0) * 1000
                        val moves = arr.getOrNull(4)?.asArray()?.getOrNull(0)
                            ?.jsonPrimitive?.contentOrNull
                        val perSolve = EventGuess.fromScramble(scramble)
                        val event = when {
                            // The per-solve guess wins when its puzzle differs from the session's
                            // and either the session has no event or the guess is unambiguous.
                            perSolve != null && perSolve.puzzle != sessionEvent?.puzzle &&
                                (sessionEvent == null || EventGuess.isUnambiguous(perSolve)) ->
                                perSolve
                            else -> sessionEvent ?: perSolve ?: Event.E333
                        }
                        // Session id hashes the session number with the chosen event, so one
                        // csTimer session splits into one session per guessed event, and
                        // re-importing the same export yields the same ids.
                        val sid = "cst-" + fnv64(num, event.id)
                        val s = sessionsOut.getOrPut(sid) {
                            Session(sid, "csTimer $name" +
                                    (if (sessionEvent != null && event == sessionEvent) "" else " (${event.short})"),
                                event, at)
                        }
                        // A session's createdAt ends up as its earliest solve time, including 0
                        // for solves with no date.
                        if (at < s.createdAt) sessionsOut[sid] = s.copy(createdAt = at)
                        // Identical time, duration and scramble give the same solve id; duplicates
                        // are still both added here.
                        solvesOut += Solve(
                            id = "cst-" + fnv64(at.toString(), ms.toString(), scramble),
                            sessionId = sid, event = event, ms = ms,
                            penalty = when { pen < 0 -> Penalty.DNF; pen > 0 -> Penalty.PLUS2; else -> Penalty.NONE },
                            scramble = scramble, comment = comment, at = at, moves = moves,
                        )
                    } catch (e: Exception) {
                        // Any malformed entry, such as a non-array time or a short array, is
                        // skipped with a 1-based warning while the rest continue.
                        warnings += "$key #${i + 1}: skipped (${e.message})"
                    }
                }
            }
        // giiMacMap values: MAC addresses of smart cubes.
        val devices = props?.get("giiMacMap")?.embeddedObject()?.values
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.filter { it.matches(Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) }
            ?.distinctBy { it.uppercase() }
            ?.map { CubeDevice(it.uppercase(), "Smart cube (from csTimer)", "gan") }
            ?: emptyList()
        return Result(sessionsOut.values.toList(), solvesOut, devices, warnings)
    }

    private fun JsonElement?.asArray(): JsonArray? = this as? JsonArray

    /** csTimer sometimes stores nested objects as embedded JSON strings. */
    private fun JsonElement.embeddedObject(): JsonObject? = when (this) {
        is JsonObject -> this
        is JsonPrimitive -> this.contentOrNull?.let {
            // Malformed embedded JSON gives null instead of failing the import.
            runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull()
        }
        else -> null
    }
}
