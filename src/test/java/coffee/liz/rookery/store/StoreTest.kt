/*
 * Tests the replicated store. Each device writes a JSON-lines op log under devices/<id>/, and any
 * Store over the same root merges every device's log. StoreTest drives the real app under
 * Robolectric. StoreRulesTest builds stores directly to check last-write-wins by hybrid logical
 * clock, tombstones, segment rollover, tailing across partial lines, and the Hlc and Replica rules
 * underneath.
 */
package coffee.liz.rookery.store

import android.view.KeyEvent
import coffee.liz.rookery.android.AndroidHost
import coffee.liz.rookery.android.App
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Builds a store for replica id over dir. seg is the segment size in bytes, with 8 shl 20 being 8
 * MiB, and now is the wall clock the store uses.
 */
private fun store(dir: File, id: String, now: () -> Long = System::currentTimeMillis, seg: Long = 8L shl 20) =
    Store(id, FolderLogStorage(dir.toPath(), id, seg), FolderBlobStore(dir.toPath()), now)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["coffee.liz.rookery.Platform_jvmKt"])
class StoreTest {
    @get:Rule val app = App()

    // The folder the running app stores into, which the stores built here share.
    private val root get() = (app.model.host as AndroidHost).root

    // Sends a space key down or up to the activity.
    private fun space(down: Boolean) = app.compose.activity.dispatchKeyEvent(
        KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))

    @Test fun aSolveTimedInTheAppIsInItsFolderLogAndReadBack() {
        app.until { app.model.scramble.isNotEmpty() }
        app.compose.mainClock.autoAdvance = false
        // A tap starts inspection, and a 400 ms hold then release starts the solve. A press 1,234
        // ms later stops it.
        space(true); space(false); space(true); app.advance(400)
        space(false); app.advance(1_234)
        space(true); space(false)
        app.until { app.model.repo.solves().size == 1 }
        // The app's own replica id names the folder, and the first segment is numbered 000001.
        val segment = File(root, "devices/${app.model.host.deviceId}/ops-000001.jsonl")
        assertTrue(segment.readLines().any { "\"solve\"" in it })
        // A store under a different id over the same root rebuilds the same sessions and solves
        // from the app's log.
        val again = Repo(store(root, "other"))
        assertEquals(app.model.repo.sessions(), again.sessions())
        assertEquals(app.model.repo.solves(), again.solves())
    }

    @Test fun anotherDevicesSolveShowsWhileTheAppRuns() {
        app.until { app.model.derived.session != null && app.model.scramble.isNotEmpty() }
        val session = app.model.derived.session!!
        // A second device writes into the shared folder while the app runs, and the app shows the
        // solve after time passes. 43_210 with +2 shows as 45.21+.
        Repo(store(root, "tablet")).addSolve(Solve("s1", session.id, session.event, 43_210, Penalty.PLUS2, "R U", "", 1))
        app.advance(2_000)
        app.until { "45.21+" in app.texts() }
    }
}

class StoreRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun lastWriteWinsTombstonesAndLogTailing() {
        // a's wall clock can be moved, while b's stays at 500 and its 100-byte segments fill
        // quickly.
        var t = 1_000L
        val a = store(tmp.root, "a", { t })
        val b = store(tmp.root, "b", { 500 }, seg = 100)
        a.transact { set("pair", "AB", "note", "old"); set("pair", "CD", "note", "x") }
        // b reads a's ops first, so its clock moves past a's stamps even though its wall clock is
        // earlier, and b's writes win.
        b.sync()
        b.transact { set("pair", "AB", "note", "new") }
        b.transact { delete("pair", "CD") }
        b.transact { set("pair", "EF", "note", "y") }
        // With 100-byte segments, the three transactions roll b over into a second segment.
        assertTrue(File(tmp.root, "devices/b/ops-000002.jsonl").exists())
        // a reads b's three ops across both segments.
        assertEquals(3, a.sync())
        assertEquals(JsonPrimitive("new"), a.read { it.entity("pair", "AB") }!!["note"])
        assertNull(a.read { it.entity("pair", "CD") })
        // Moving a's wall clock back to 0 has no effect. a has already seen b's stamps, so its
        // next write still sorts after them and wins.
        t = 0
        a.transact { set("pair", "AB", "note", "late") }
        // A new store replays all logs from scratch, so the deleted CD is gone and the late write
        // holds.
        val c = store(tmp.root, "c")
        assertEquals(setOf("AB", "EF"), c.read { it.entities("pair").keys })
        assertEquals(JsonPrimitive("late"), c.read { it.entity("pair", "AB") }!!["note"])

        val seg = File(tmp.root, "devices/d/ops-000001.jsonl").apply { parentFile.mkdirs() }
        val line = Op("0000000009999-0000-d", "pair", "GH", "note", JsonPrimitive("z")).encode()
        // A garbage line is skipped, and a line with no newline yet is not read, so nothing
        // applies.
        seg.writeText("not json\n" + line.take(10))
        assertEquals(0, c.sync())
        seg.appendText(line.drop(10) + "\n")
        // Once the line is completed it applies once, and a further sync finds nothing new.
        assertEquals(1, c.sync())
        assertEquals(0, c.sync())

        val again = tmp.newFolder().toPath()
        FolderLogStorage(again, "e").append(listOf("one", "two"))
        // A second FolderLogStorage for the same id continues the existing log, and its readNew
        // also returns the lines the first one wrote.
        val fresh = FolderLogStorage(again, "e").apply { append(listOf("three")) }
        assertEquals(listOf("one", "two", "three"), fresh.readNew())
    }

    @Test fun hlcOrderClockAndReplica() {
        val h = Hlc(5, 26, "n-1")
        // The text form is a 13-digit zero-padded time, a 4-digit hex counter (26 is 001a) and the
        // replica id. Because of the fixed widths, strings sort in the same order as the values.
        assertEquals("0000000000005-001a-n-1", h.toString())
        assertEquals(h, Hlc.parse(h.toString()))
        assertThrows(IllegalArgumentException::class.java) { Hlc.parse("5") }
        val ordered = listOf(Hlc(5, 26, "a"), Hlc(5, 26, "b"), Hlc(5, 27, "a"), Hlc(6, 0, "a"))
        // Order is by time, then counter, then replica id.
        assertEquals(ordered, ordered.reversed().sorted())
        ordered.map { it.toString() }.let { assertEquals(it.sorted(), it) }

        var now = 10L
        val clock = HlcClock("me") { now }
        assertEquals(Hlc(10, 0, "me"), clock.tick())
        now = 3
        // When the wall clock goes back, the clock keeps its last time and raises the counter.
        assertEquals(Hlc(10, 1, "me"), clock.tick())
        clock.observe(Hlc(20, 4, "you"))
        // Observing a later remote stamp moves the clock to it, with the counter one past.
        // Observing an older one changes nothing.
        assertEquals(Hlc(20, 5, "me"), clock.tick())
        clock.observe(Hlc(1, 0, "you"))
        assertEquals(Hlc(20, 6, "me"), clock.tick())

        val r = Replica()
        fun op(t: Hlc, f: String, v: Any) = Op(t.toString(), "device", "m", f, JsonPrimitive(v.toString()))
        // apply returns whether the op became the field's value. A repeat of the same stamp loses,
        // and so does an older stamp. On equal time and counter, the higher replica id wins.
        assertTrue(r.apply(op(Hlc(2, 0, "a"), "name", "x")))
        assertFalse(r.apply(op(Hlc(2, 0, "a"), "name", "y")))
        assertFalse(r.apply(op(Hlc(1, 9, "z"), "name", "y")))
        assertTrue(r.apply(op(Hlc(2, 0, "b"), "name", "z")))
        assertEquals("0000000000002-0000-b", r.fieldStamp("device", "m", "name"))
        // A _del field of true hides the entity, and a later false brings it back with its other
        // fields intact.
        r.apply(Op(Hlc(3, 0, "a").toString(), "device", "m", "_del", JsonPrimitive(true)))
        assertNull(r.entity("device", "m"))
        r.apply(Op(Hlc(4, 0, "a").toString(), "device", "m", "_del", JsonPrimitive(false)))
        assertEquals(JsonPrimitive("z"), r.entity("device", "m")!!["name"])
    }
}
