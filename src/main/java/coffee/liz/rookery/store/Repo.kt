/*
 * Maps the app's typed records (sessions, solves, letter pairs, reviews, memo sessions, alg
 * choices, devices, prefs) to and from last-write-wins fields held in a Store, where each value
 * sits at collection, id and field. Reads run inside store.read over Replica.entities, so
 * tombstoned entities never show up, and rows missing a required field are dropped rather than
 * failing the whole list. Writes run inside store.transact, so each multi-field update is stamped
 * and appended as one batch. A few methods first read current state and then start a separate
 * transaction based on it.
 */
package coffee.liz.rookery.store

import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.LetterScheme
import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Session
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.WordChange
import coffee.liz.rookery.srs.Grade
import coffee.liz.rookery.srs.Review
import coffee.liz.rookery.util.fnv64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** Typed read/write views over [Store]. */
class Repo(val store: Store) {

    // ── reads ──────────────────────────────────────────────────────────────

    fun sessions(): List<Session> =
        store.read { s ->
            s.entities("session").mapNotNull { (id, e) ->
                val ev = Event.byId(e.str("event") ?: return@mapNotNull null) ?: return@mapNotNull null
                // A missing name falls back to the event's short name and a missing creation time
                // to 0; an unknown or absent event id drops the row.
                Session(id, e.str("name") ?: ev.short, ev, e.long("created") ?: 0)
            }.sortedBy { it.createdAt }
        }

    /**
     * Sorting by time and then by id gives solves with equal timestamps a fixed order.
     */
    fun solves(): List<Solve> =
        store.read { s ->
            s.entities("solve").mapNotNull { (id, e) ->
                val ev = Event.byId(e.str("event") ?: return@mapNotNull null) ?: return@mapNotNull null
                // The session, event and time fields are required; scramble and comment read as ""
                // when absent, while moves and memo stay null.
                Solve(
                    id = id,
                    sessionId = e.str("session") ?: return@mapNotNull null,
                    event = ev,
                    ms = e.long("ms") ?: return@mapNotNull null,
                    penalty = Penalty.of(e.str("pen")),
                    scramble = e.str("scr") ?: "",
                    comment = e.str("note") ?: "",
                    at = e.long("at") ?: 0,
                    moves = e.str("moves"),
                    memoMs = e.long("memo"),
                )
            }.sortedWith(compareBy({ it.at }, { it.id }))
        }

    // ── session writes ─────────────────────────────────────────────────────

    fun createSession(id: String, name: String, event: Event, createdAt: Long) =
        store.transact {
            set("session", id, "name", name)
            set("session", id, "event", event.id)
            set("session", id, "created", createdAt)
        }

    /**
     * Only the name field is stamped, so the session's event and creation time keep their own
     * stamps.
     */
    fun renameSession(id: String, name: String) =
        store.transact { set("session", id, "name", name) }

    /** Delete a session and its solves in one transaction. */
    fun deleteSession(id: String) {
        // solves() already hides tombstoned solves, so this only picks live solves that belong to
        // the session.
        val doomed = solves().filter { it.sessionId == id }
        store.transact {
            // Deleting writes `_del` = true, which hides the entity from entities() while its
            // other fields stay in the replica.
            delete("session", id)
            for (solve in doomed) delete("solve", solve.id)
        }
    }

    // ── solve writes ───────────────────────────────────────────────────────

    fun addSolve(s: Solve) = store.transact { writeSolve(s) }

    /**
     * Written as an extension on Store.Tx so a solve can be added to any transaction; every field
     * gets its own clock stamp.
     */
    fun Store.Tx.writeSolve(s: Solve) {
        set("solve", s.id, "session", s.sessionId)
        set("solve", s.id, "event", s.event.id)
        set("solve", s.id, "ms", s.ms)
        set("solve", s.id, "pen", s.penalty.code)
        set("solve", s.id, "scr", s.scramble)
        // An empty comment is not written, and it reads back as "" anyway because a missing note
        // defaults to "".
        if (s.comment.isNotEmpty()) set("solve", s.id, "note", s.comment)
        set("solve", s.id, "at", s.at)
        // absent metadata stays unset rather than being stored as ""
        s.moves?.let { set("solve", s.id, "moves", it) }
        // Null metadata leaves the field absent, which reads back as null in solves().
        s.memoMs?.let { set("solve", s.id, "memo", it) }
    }

    /**
     * Changes only the penalty cell; the solve's other fields are left alone.
     */
    fun setPenalty(id: String, p: Penalty) =
        store.transact { set("solve", id, "pen", p.code) }

    fun setComment(id: String, note: String) =
        store.transact { set("solve", id, "note", note) }

    /**
     * A tombstone write; the solve vanishes from solves() and from deleteSession's lookups.
     */
    fun deleteSolve(id: String) = store.transact { delete("solve", id) }

    // ── lab ────────────────────────────────────────────────────────────────

    fun letterPairs(): Map<String, LetterPair> =
        store.read { s ->
            s.entities("pair").mapValues { (pair, e) ->
                val primary = e.str("primary")
                // Words are stored as fields named "w:<word>" holding booleans; for example
                // {w:cat=true, w:hat=false} gives words {"cat"}, so removal sets false rather than
                // dropping the field.
                LetterPair(
                    pair = pair,
                    primary = primary,
                    words = e.filter { (k, v) -> k.startsWith("w:") && (v as? JsonPrimitive)?.booleanOrNull == true }
                        .keys.map { it.removePrefix("w:") }.toSet(),
                    note = e.str("note"),
                    image = e.str("image"),
                    difficulty = difficulty(e["gymStats"]),
                )
            }
        }

    /**
     * Set a pair's primary word. The word is added to the pair's set and a
     * history entry (from → to, with where it came from) is written in the
     * same transaction. Nothing happens if the primary is unchanged.
     */
    fun setPrimaryWord(pair: String, word: String, at: Long, source: String = "edit") {
        // A pair that does not exist yet gives a null old primary, which is recorded as "" in the
        // history id.
        val from = letterPairs()[pair]?.primary
        // Skipping an unchanged primary avoids writing a history entry that records no change.
        if (from == word) return
        // The history entity id is derived from pair, old word, new word and time, and the record
        // is stored as one JSON object in field "v".
        store.transact {
            set("pair", pair, "primary", word)
            set("pair", pair, "w:$word", true)        // setting a primary ensures membership
            set(
                "pairHist",
                fnv64(pair, from ?: "", word, at.toString()),
                "v",
                historyJson(WordChange(pair, from, word, at, source)),
            )
        }
    }

    /** Toggle one word's membership in a pair's set. */
    fun setWordInSet(pair: String, word: String, present: Boolean) =
        store.transact { set("pair", pair, "w:$word", present) }

    /**
     * A null note is stored as JSON null, which str() reads back as null.
     */
    fun setPairNote(pair: String, note: String?) =
        store.transact { set("pair", pair, "note", note) }

    /**
     * As with the note, null stores JSON null and the pair reads back with no image.
     */
    fun setPairImage(pair: String, blob: String?) =
        store.transact { set("pair", pair, "image", blob) }

    /**
     * Entries that parseHistory rejects are dropped, and the rest are sorted newest first.
     */
    fun wordHistory(): List<WordChange> =
        store.read { s ->
            s.entities("pairHist").values.mapNotNull { it["v"]?.let { v -> parseHistory(v) } }
        }.sortedByDescending { it.at }

    // ── memo and review ────────────────────────────────────────────────────

    /** Memo sessions, oldest first. */
    fun memoSessions(): List<MemoSession> =
        store.read { s ->
            s.entities("memo").values.mapNotNull { e ->
                MemoSession(
                    at = e.long("at") ?: return@mapNotNull null,
                    pairs = (e.long("pairs") ?: 0).toInt(),
                    memoMs = e.long("ms") ?: 0,
                    recalled = (e.long("ok") ?: 0).toInt(),
                )
            }
        }.sortedBy { it.at }

    /**
     * The whole review is one JSON object in a single cell, so it is overwritten as a unit.
     */
    fun addReview(id: String, r: Review) = store.transact {
        set("review", id, "v", buildJsonObject {
            put("item", JsonPrimitive(r.item)); put("at", JsonPrimitive(r.at))
            put("g", JsonPrimitive(r.grade.value))
            // ms is left out when null, and reviews() then reads it back as null.
            r.ms?.let { put("ms", JsonPrimitive(it)) }
        })
    }

    /**
     * Rows whose "v" is not an object or that have no item are skipped; a missing time becomes 0.
     */
    fun reviews(): List<Review> =
        store.read { s ->
            s.entities("review").values.mapNotNull { el ->
                val o = el["v"] as? JsonObject ?: return@mapNotNull null
                // The stored grade is matched by comparing Grade.value with the stored long.
                Review(
                    item = o.str("item") ?: return@mapNotNull null,
                    at = o.long("at") ?: 0,
                    // unknown grades skip the row
                    grade = Grade.entries.firstOrNull { it.value.toLong() == o.long("g") } ?: return@mapNotNull null,
                    ms = o.long("ms"),
                )
            }
        }

    /** Each pair's non-empty gym record (`gymStats.r`), keyed by pair. */
    fun gymHistory(): Map<String, String> =
        store.read { s ->
            s.entities("pair").mapNotNull { (pair, e) ->
                val r = ((e["gymStats"] as? JsonObject)?.get("r") as? JsonPrimitive)?.contentOrNull
                // Pairs with no record or an empty one are left out of the map.
                if (r.isNullOrEmpty()) null else pair to r
            }.toMap()
        }

    // ── alg library: per-id status and chosen alg ─────────────────────────
    // A missing or unknown status reads as NEW.

    /** id → (status, chosenAlg or null). */
    fun algPrefs(): Map<String, Pair<AlgStatus, String?>> =
        store.read { s ->
            s.entities("alg").mapValues { (_, e) ->
                (AlgStatus.entries.firstOrNull { it.name == e.str("status") } ?: AlgStatus.NEW) to
                    e.str("alg")?.takeIf(String::isNotBlank)
            }
        }

    /**
     * The enum name is stored, and algPrefs maps any name it does not recognise back to NEW.
     */
    fun setAlgStatus(id: String, status: AlgStatus) =
        store.transact { set("alg", id, "status", status.name) }

    /** A blank value reads back as no chosen alg. */
    fun setAlgChoice(id: String, alg: String?) =
        store.transact { set("alg", id, "alg", alg) }

    // ── BLD setup: stored as keys of the global prefs row ─────────────────

    fun bldSetup(): BldSetup {
        // Each setting falls back on its own, so one bad value does not reset the others.
        val def = BldSetup()
        // a letter map of the wrong length falls back to the default
        return BldSetup(
            rotation = pref("bld.rotation") ?: def.rotation,
            scheme = LetterScheme(
                corners = pref("bld.corners")?.takeIf { it.length == 24 } ?: def.scheme.corners,
                edges = pref("bld.edges")?.takeIf { it.length == 24 } ?: def.scheme.edges,
            ),
            // unparseable buffers fall back to the default
            cornerBuffer = pref("bld.cornerBuffer")?.toIntOrNull() ?: def.cornerBuffer,
            edgeBuffer = pref("bld.edgeBuffer")?.toIntOrNull() ?: def.edgeBuffer,
        )
    }

    /**
     * Buffers are stored as strings and parsed back with toIntOrNull in bldSetup.
     */
    fun setBldSetup(s: BldSetup) = store.transact {
        set("prefs", "global", "bld.rotation", s.rotation)
        set("prefs", "global", "bld.corners", s.scheme.corners)
        set("prefs", "global", "bld.edges", s.scheme.edges)
        set("prefs", "global", "bld.cornerBuffer", s.cornerBuffer.toString())
        set("prefs", "global", "bld.edgeBuffer", s.edgeBuffer.toString())
    }

    /** Record a memo session, plus any extra fields, in one transaction. */
    fun addMemoSession(
        m: MemoSession,
        extra: Map<String, String> = emptyMap(),
    ) = store.transact {
        // The id comes only from the timestamp, so two sessions with the same time share one
        // entity, and for each field the later stamp wins.
        val id = "memo-${m.at}"
        set("memo", id, "at", m.at)
        set("memo", id, "pairs", m.pairs)
        set("memo", id, "ms", m.memoMs)
        set("memo", id, "ok", m.recalled)
        // Extra values are stored as string fields next to the fixed ones, in the same batch.
        extra.forEach { (k, v) -> set("memo", id, k, v) }
    }

    // ── cube devices ───────────────────────────────────────────────────────

    fun devices(): List<CubeDevice> =
        store.read { s ->
            s.entities("device").map { (mac, e) ->
                CubeDevice(mac, e.str("name") ?: mac, e.str("proto") ?: "unknown")
            }
        }

    /**
     * Writing `_del` = false makes a device that was forgotten earlier visible again, since
     * entities() hides only entities whose `_del` is true.
     */
    fun saveDevice(d: CubeDevice) =
        store.transact {
            set("device", d.mac, "name", d.name)
            set("device", d.mac, "proto", d.protocol)
            set("device", d.mac, "_del", false)
        }

    /**
     * Forgetting is a tombstone, and saveDevice on the same address undoes it.
     */
    fun forgetDevice(mac: String) =
        store.transact { delete("device", mac) }

    // ── prefs (keys of the global row) ─────────────────────────────────────

    fun pref(key: String): String? =
        store.read { s -> s.entity("prefs", "global")?.str(key) }

    /**
     * A missing prefs row, missing key or non-boolean value all give the default.
     */
    fun boolPref(key: String, default: Boolean): Boolean =
        store.read { s -> s.entity("prefs", "global")?.bool(key) } ?: default

    /**
     * Passing null stores JSON null, which pref() reads back as null.
     */
    fun setPref(key: String, value: String?) =
        store.transact { set("prefs", "global", key, value) }

    /**
     * Stores a real boolean, which is what boolPref reads.
     */
    fun setPref(key: String, value: Boolean) =
        store.transact { set("prefs", "global", key, value) }

    // ── derived ────────────────────────────────────────────────────────────

    companion object {
        /** Gym difficulty from the recent record in `r`: 'm' counts 1, 's'
         *  counts 0.5, anything else 0, averaged over the record's length. */
        private fun difficulty(e: JsonElement?): Double? {
            // The record is the string at key "r" inside the gymStats object.
            val r = ((e as? JsonObject)?.get("r") as? JsonPrimitive)?.contentOrNull
            // A missing or empty record gives null rather than dividing by zero.
            if (r.isNullOrEmpty()) return null
            var w = 0.0
            for (c in r) w += when (c) { 'm' -> 1.0; 's' -> 0.5; else -> 0.0 }
            // For example "mms" weighs 1 + 1 + 0.5 = 2.5, and 2.5 / 3 ≈ 0.83.
            return w / r.length
        }

        internal fun historyJson(w: WordChange): JsonElement = buildJsonObject {
            put("pair", JsonPrimitive(w.pair))
            // A null old word becomes JSON null here, and parseHistory reads it back as null.
            put("from", JsonPrimitive(w.from))
            put("to", JsonPrimitive(w.to))
            put("at", JsonPrimitive(w.at))
            put("src", JsonPrimitive(w.source))
        }

        /**
         * Anything that is not an object, or that has no pair, is rejected; a missing time becomes
         * 0 and a missing source becomes "edit".
         */
        private fun parseHistory(e: JsonElement): WordChange? {
            val o = e as? JsonObject ?: return null
            return WordChange(
                pair = o.str("pair") ?: return null,
                from = o.str("from"),
                to = o.str("to"),
                at = o.long("at") ?: 0,
                source = o.str("src") ?: "edit",
            )
        }
    }
}
