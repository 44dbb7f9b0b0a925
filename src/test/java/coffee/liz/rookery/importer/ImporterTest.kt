/*
 * Covers the csTimer export parser, which splits sessions by guessed event and reports warnings.
 * Also covers the letter-pair-gym parser with its field rules. Finally, Importer writes both into
 * a Repo, and running it twice must not add rows.
 */
package coffee.liz.rookery.importer

import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.WordChange
import coffee.liz.rookery.store.FolderBlobStore
import coffee.liz.rookery.store.FolderLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class ImporterTest {
    @Test fun csTimerSplitsSessionsByEventAndWarns() {
        // Each solve entry holds the penalty and the time in ms, then the scramble, a comment and
        // a timestamp in seconds. A split session's createdAt is its earliest timestamp times
        // 1000, so session2's 3x3 solves at 90 and 50 give 50_000.
        val r = CsTimerImport.parse("""{"session10":[[[0,5000],"R++ D-- U","",70]],
            "session2":[[[0,9000],"F R U","",90],[[0,30000],"Rw U Fw' R2 D","",100],[[0,8000],"D F","",50],[[0,"x"],"","",60],[1]],
            "properties":{"sessionData":{"2":{"name":"a","opt":{"scrType":"333"}},"10":{"name":"b","opt":{"scrType":"zzz"}}},
            "giiMacMap":"{\"x\":\"ab:cd:ef:01:02:03\",\"y\":\"nope\"}"}}""")
        // The solve that looks like 4x4 inside a 333 session gets its own "(4x4)" session. The
        // unknown-type session b is named after the event guessed from its only solve.
        assertEquals(
            listOf(Triple("csTimer a", Event.E333, 50_000L), Triple("csTimer a (4x4)", Event.E444, 100_000L),
                Triple("csTimer b (Mega)", Event.MINX, 70_000L)),
            r.sessions.map { Triple(it.name, it.event, it.createdAt) })
        // Solves come out in session-number order, 2 before 10, which is not the lexical order of
        // the keys. The entry with a non-numeric time and the short [1] entry produce no solve.
        assertEquals(listOf(9_000L, 30_000L, 8_000L, 5_000L), r.solves.map { it.ms })
        // These are indices into r.sessions: 0 and 1 are session a's 3x3 and 4x4 parts, and 2 is
        // session b.
        assertEquals(listOf(0, 1, 0, 2).map { r.sessions[it].id }, r.solves.map { it.sessionId })
        // Entries are numbered from one, so #5 is the trailing [1].
        assertTrue(r.warnings[0].startsWith("session2 #5: skipped"))
        assertEquals("session b: unknown scramble type 'zzz', guessing per solve", r.warnings[1])
        // giiMacMap is itself a JSON string. Valid MACs are upper-cased, and the "nope" entry is
        // dropped.
        assertEquals(listOf(CubeDevice("AB:CD:EF:01:02:03", "Smart cube (from csTimer)", "gan")), r.devices)
    }

    @Test fun eventsGuessedFromScrambles() {
        // Builds a scramble of exactly n moves: the wide move followed by n-1 R turns.
        val moves = { wide: String, n: Int -> wide + " R".repeat(n - 1) }
        // The move count sets the size. With Rw, 54 moves is 4x4 and 55 is 5x5. With 3Rw, 89 moves
        // is 6x6 and 90 is 7x7.
        mapOf(
            "(1,0)/ (3,3)/" to Event.SQ1, "UR3+ DR2- ALL1+" to Event.CLOCK, "R++ D-- U" to Event.MINX,
            "R BR' L" to Event.FTO, "U R l' b" to Event.PYRAM, "U R L' B" to Event.SKEWB,
            moves("Rw", 54) to Event.E444, moves("Rw", 55) to Event.E555, moves("3Rw", 89) to Event.E666,
            moves("3Rw", 90) to Event.E777, "R U F R' U2 F R U" to Event.E222, "R U F D L B R U" to null,
        ).forEach { (scramble, event) -> assertEquals(scramble, event, EventGuess.fromScramble(scramble)) }
        assertEquals(listOf(Event.E333OH, Event.E555BF, Event.FTO, null),
            listOf("333oh", "555bld", "ftoso", "nope").map(EventGuess::fromCsTimerType))
    }

    @Test fun letterPairGymParseRules() {
        // An export that lacks "app":"letter-pair-gym" is rejected.
        assertThrows(IllegalArgumentException::class.java) { LetterPairGymImport.parse("""{"words":{"AB":"abbey"}}""") }
        val r = LetterPairGymImport.parse("""{"app":"letter-pair-gym","words":{"ab":" abbey ","CD":"  "},
            "wordHist":[{"from":"x","to":"y","d":1},{"p":"ef","to":"elf","d":2.9}],
            "memoHist":[{"p":3},{"d":"7","p":4,"ms":1500.7,"ok":4}]}""")
        // Pair keys are upper-cased and words are trimmed, while a blank word is dropped.
        assertEquals(mapOf("AB" to "abbey"), r.words)
        // A history entry without "p" is dropped. In the one kept, the pair is upper-cased, a d of
        // 2.9 truncates to 2, the missing from becomes null and the source is tagged.
        assertEquals(listOf(WordChange("EF", null, "elf", 2, "letter-pair-gym")), r.history)
        // The memo entry lacking "d" is dropped. The string "7" is read as a number, and 1500.7 ms
        // truncates to 1_500.
        assertEquals(listOf(MemoSession(7, 4, 1_500, 4)), r.memo)
    }

    @Test fun importingAgainRewritesTheSameRows() {
        val dir = Files.createTempDirectory("store")
        val repo = Repo(Store("d", FolderLogStorage(dir, "d"), FolderBlobStore(dir)) { System.currentTimeMillis() })
        val cst = """{"session1":[[[0,1000],"F R U","",1],[[0,1000],"F R U","",1]]}""".encodeToByteArray()
        val gym = """{"app":"letter-pair-gym","words":{"AB":"abbey","CD":"cod"},"wordHist":[{"p":"AB","from":"abba","to":"abbey","d":5}]}"""
        repeat(2) { Importer.csTimer(repo, cst); Importer.letterPairGym(repo, gym.encodeToByteArray()) }
        // One export carries two identical solves and the import runs twice, yet there is one
        // session and one solve, so a second import rewrites rather than adds.
        assertEquals(1 to 1, repo.sessions().size to repo.solves().size)
        // Each pair appears once in word history after both imports.
        assertEquals(listOf("AB", "CD"), repo.wordHistory().map { it.pair }.sorted())
    }
}
