/*
 * Checks the three import buttons from the click to the stored result. The private import helper
 * opens the import tab, clicks a button, answers the file picker with a temp file of the given
 * bytes and waits for a set number of new log lines. The tests then read the repository and the
 * log, whose first new line is a heading and whose later lines are indented counts, warnings or
 * failures, each checked for its palette colour. Tests call import in sequence and compare log
 * growth against its size before each call.
 */
package coffee.liz.rookery.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import coffee.liz.rookery.android.App
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.WordChange
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ImportTest {
    @get:Rule val app = App()

    /**
     * Clicks [button], answers the file picker with [bytes] and waits for the import's last log line. With [turn], the
     * screen turns while the picker is open, so the answer reaches a new activity.
     */
    private fun import(button: String, bytes: ByteArray, lines: Int, turn: Boolean = false) {
        // The tab is opened only on the first call, after a scramble shows that the model has
        // finished starting up; later calls stay on the same tab.
        if (app.model.tab != Tab.IMPORT) {
            app.until { app.model.scramble.isNotEmpty() }
            app.compose.onNodeWithText("[import]").performClick()
        }
        // Waiting for an absolute log size would be wrong on a second import, so the wait counts
        // lines added after this point.
        val before = app.model.importLog.size
        app.compose.onNodeWithText("[$button]").performClick()
        val act = shadowOf(app.compose.activity)
        var pick: ShadowActivity.IntentForResult? = null
        // The button launches a picker for a result; the loop waits until that request is recorded
        // and keeps it to answer.
        app.until { act.nextStartedActivityForResult?.also { pick = it } != null }
        val file = File.createTempFile("export", null).apply { writeBytes(bytes) }
        val answer = Intent().setData(Uri.fromFile(file))
        if (turn) {
            // Recreating the activity discards the old result callback, so the answer is sent
            // through the new activity's result registry with the original request code to prove
            // it still reaches the model.
            app.compose.activityRule.scenario.recreate()
            app.compose.activity.activityResultRegistry.dispatchResult(pick!!.requestCode, Activity.RESULT_OK, answer)
        } else act.receiveResult(pick!!.intent, Activity.RESULT_OK, answer)
        // The heading, counts, warnings or failure all land in importLog; expecting lines tells
        // the helper when the import is done.
        app.until { app.model.importLog.size >= before + lines }
        app.advance(100)
    }

    /**
     * Drops the heading and strips the indentation, so "    3 solves" compares as "3 solves".
     */
    private fun log() = app.model.importLog.drop(1).map { it.trim() }

    /**
     * Builds an in-memory zip where each pair is one entry name with its bytes.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }.toByteArray()

    @Test fun csTimerExport() {
        // Session metadata is itself a JSON string nested inside the export, hence the escaped
        // quotes; session 1 is named main with scramble type 333.
        val meta = """{\"1\":{\"name\":\"main\",\"opt\":{\"scrType\":\"333\"}}}"""
        import("csTimer (.txt)", """{"session1":[[[0,12340],"F R U","",1700000000],[[2000,15000],"F2 D","",1700000100],
            [[-1,9000],"D F'","hi",1700000200],["bad"]],"properties":{"sessionData":"$meta"}}""".encodeToByteArray(), 5, turn = true)
        val session = app.model.repo.sessions().single { it.id.startsWith("cst-") }
        assertEquals("csTimer main" to Event.E333, session.name to session.event)
        // Each kept entry is [[penalty, ms], scramble, comment, seconds]: penalty 0 gives NONE,
        // 2000 gives PLUS2 and -1 gives DNF, and seconds become millis, so 1700000000 turns into
        // 1_700_000_000_000.
        assertEquals(
            listOf(Triple(12_340L, Penalty.NONE, 1_700_000_000_000L), Triple(15_000L, Penalty.PLUS2, 1_700_000_100_000L),
                Triple(9_000L, Penalty.DNF, 1_700_000_200_000L)),
            app.model.repo.solves().filter { it.sessionId == session.id }.sortedBy { it.at }.map { Triple(it.ms, it.penalty, it.at) })
        // Five log lines in all: the heading, three counts and one warning for the malformed
        // fourth entry ["bad"].
        assertEquals(listOf("1 sessions", "3 solves", "0 smart cubes"), log().take(3))
        assertTrue(log()[3].startsWith("warning: session1 #4: skipped"))
        // The heading, count lines and warnings each take their own palette colour.
        assertEquals(Palette.Day.heading, app.color(app.model.importLog[0]))
        assertEquals(Palette.Day.ink, app.color("    3 solves"))
        assertEquals(Palette.Day.gold, app.color(app.model.importLog[4]))
    }

    @Test fun letterPairGymExport() {
        // Arbitrary bytes whose exact round trip through the blob store is checked below.
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val json = """{"app":"letter-pair-gym","words":{"ab":"abbey"},"notes":{"AB":"a nun"},"images":{"AB":"ab.png"},
            "wordHist":[{"p":"AB","from":"abba","to":"abbey","d":1700000000000}],"stats":{"AB":{"n":3,"m":1,"r":"+-+"}},
            "memoHist":[{"d":1700000001000,"p":10,"ms":60000,"ok":9}]}"""
        import("Letter Pair Gym (.zip)", zip("backup/gym.json" to json.encodeToByteArray(), "backup/ab.png" to png), 7)
        val repo = app.model.repo
        val ab = repo.letterPairs().getValue("AB")
        // The primary word is also put into the word set, and notes keep their text.
        assertEquals(listOf("abbey", setOf("abbey"), "a nun"), listOf(ab.primary, ab.words, ab.note))
        assertArrayEquals(png, repo.store.blobs.get(ab.image!!))
        assertEquals(listOf(WordChange("AB", "abba", "abbey", 1_700_000_000_000, "letter-pair-gym")), repo.wordHistory())
        assertEquals(mapOf("AB" to "+-+"), repo.gymHistory())
        assertEquals(listOf(MemoSession(1_700_000_001_000, 10, 60_000, 9)), repo.memoSessions())
        assertEquals(listOf("1 words", "1 notes", "1 images", "1 word changes", "1 pair stats", "1 memo sessions"), log())
        import("Letter Pair Gym (.zip)", """{"app":"letter-pair-gym","words":{"CD":"cod"},"images":{"CD":"cd.png"}}""".encodeToByteArray(), 8)
        assertEquals("cod", repo.letterPairs().getValue("CD").primary)
        assertEquals("    warning: CD: image cd.png not found", app.model.importLog.last())
        assertEquals(Palette.Day.gold, app.color(app.model.importLog.last()))
    }

    /**
     * Each bad file adds exactly two lines, a heading and a failure.
     */
    @Test fun aBadFileFailsAndImportsNothing() {
        import("csTimer (.txt)", "[1, 2]".encodeToByteArray(), 2)
        import("Letter Pair Gym (.zip)", """{"app":"other","words":{"AB":"abbey"}}""".encodeToByteArray(), 2)
        import("Letter Pair Gym (.zip)", zip("a.txt" to byteArrayOf(1)), 2)
        val failed = app.model.importLog.filter { "failed" in it }
        assertEquals(3, failed.size)
        assertTrue(failed[2].endsWith("no .json in the zip"))
        failed.forEach { assertEquals(Palette.Day.bad, app.color(it)) }
        // A failure must leave no partial data: no csTimer session and no letter pairs.
        assertTrue(app.model.repo.sessions().none { it.id.startsWith("cst-") } && app.model.repo.letterPairs().isEmpty())
    }
}
