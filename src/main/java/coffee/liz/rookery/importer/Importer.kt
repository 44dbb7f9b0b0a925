/*
 * Turns parsed exports into store writes and returns a Summary of counts and warnings. Each import
 * first hands the text to its parser, then writes the parsed pieces through Repo, grouping the
 * bulk row writes into store transactions. For Letter Pair Gym, a zip is unpacked into memory
 * first, its main .json is found, and image paths are resolved against that file's folder. An
 * image that cannot be found becomes a warning rather than a failure.
 */
package coffee.liz.rookery.importer

import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.util.fnv64
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/** Writes what the parsers read from an export into the store, and says what it did. */
object Importer {
    /** [lines] tell what was imported, [warnings] what was skipped. */
    data class Summary(val lines: List<String>, val warnings: List<String>)

    /** A csTimer export (.txt or .json): sessions and their solves in one batch, then its smart cubes. */
    fun csTimer(repo: Repo, bytes: ByteArray): Summary {
        val r = CsTimerImport.parse(bytes.decodeToString())
        /**
         * Sessions are created one by one, outside and before the solves' transaction.
         */
        for (s in r.sessions) repo.createSession(s.id, s.name, s.event, s.createdAt)
        /**
         * with(repo) makes Repo's writeSolve callable inside the transaction block, so every solve
         * is written in one batch.
         */
        repo.store.transact { with(repo) { for (s in r.solves) writeSolve(s) } }
        r.devices.forEach(repo::saveDevice)
        return Summary(
            listOf("${r.sessions.size} sessions", "${r.solves.size} solves", "${r.devices.size} smart cubes"),
            r.warnings,
        )
    }

    /**
     * A Letter Pair Gym export: the backup's .json alone, or a zip holding it and the images it
     * names (paths relative to the .json's folder).
     */
    fun letterPairGym(repo: Repo, bytes: ByteArray): Summary {
        val files = HashMap<String, ByteArray>()
        // A zip is recognised by its first two bytes, "PK"; anything else is read as the bare
        // .json.
        val isZip = bytes.size > 1 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
        if (isZip) ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                // Every file is held in memory, keyed by its path inside the zip; a later entry
                // with the same name replaces an earlier one.
                if (!e.isDirectory) files[e.name] = zip.readBytes()
            }
        }
        // Sorting makes the choice repeatable when several .json files exist: the lexically first
        // path ending in .json, in any case, wins. A zip without one throws.
        val main = if (isZip) files.keys.sorted().firstOrNull { it.lowercase().endsWith(".json") }
            ?: error("no .json in the zip") else null
        // The images' paths are relative to the main entry's folder: "backup/gym.json" names "a.png" for "backup/a.png".
        val folder = main?.substringBeforeLast('/', "")?.takeIf { it.isNotEmpty() }?.plus("/") ?: ""
        // For a zip the main entry's bytes are decoded as UTF-8, otherwise the whole upload is.
        val r = LetterPairGymImport.parse((main?.let(files::getValue) ?: bytes).decodeToString())
        val warnings = mutableListOf<String>()
        // One timestamp is shared by every word set in this import.
        val at = epochMillis()

        // A word the backup's own history leads to takes that history (written below) instead of a second row.
        r.words.forEach { (pair, word) ->
            if (r.history.none { it.pair == pair && it.to == word }) repo.setPrimaryWord(pair, word, at, "letter-pair-gym")
            else repo.store.transact { set("pair", pair, "primary", word); set("pair", pair, "w:$word", true) }
        }
        r.notes.forEach { (pair, note) -> repo.setPairNote(pair, note) }
        var images = 0
        // An image is looked up relative to the .json's folder first, then by its bare name, and
        // is stored as a blob with its extension, or "jpg" when the name has none.
        r.images.forEach { (pair, name) ->
            val data = files[folder + name] ?: files[name]
            if (data == null) warnings += "$pair: image $name not found"
            else { repo.setPairImage(pair, repo.store.blobs.put(data, name.substringAfterLast('.', "jpg"))); images++ }
        }
        // History and stats rows go in one transaction after words, notes and images.
        repo.store.transact {
            // The row key hashes pair, from, to and time, with a null side hashed as "", so
            // importing the same change again lands on the same key.
            for (w in r.history)
                set("pairHist", fnv64(w.pair, w.from ?: "", w.to ?: "", w.at.toString()), "v", Repo.historyJson(w))
            for ((pair, s) in r.stats) set("pair", pair, "gymStats", s.raw)
        }
        // Memo sessions are added one by one, outside any transaction.
        r.memo.forEach { repo.addMemoSession(it) }
        // All counts are parsed totals except images, which counts only the images found and
        // stored.
        return Summary(
            listOf(
                "${r.words.size} words", "${r.notes.size} notes", "$images images",
                "${r.history.size} word changes", "${r.stats.size} pair stats", "${r.memo.size} memo sessions",
            ),
            warnings,
        )
    }
}
