/*
 * Exercises the settings screen and checks that each change reaches both the running model and
 * persistent storage. The open helper waits for startup and switches tabs; click scrolls to a
 * control before pressing it, since the screen is longer than the window. Tests cover toggles and
 * theme, PB sound and animation, the sync folder picker with its storage permission step, the
 * Brave key, the Stackmat pane and the blindfolded setup. Activity-for-result requests are caught
 * through Robolectric shadows and answered by hand.
 */
package coffee.liz.rookery.ui

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import coffee.liz.rookery.android.AndroidHost
import coffee.liz.rookery.android.App
import coffee.liz.rookery.android.PlayedTrack
import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.LetterScheme
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.stubs.StackmatFeed
import coffee.liz.rookery.stubs.StackmatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsTest {
    @get:Rule val app = App()

    /**
     * Waiting for a scramble makes sure the model has loaded before the tab is clicked.
     */
    private fun open() {
        app.until { app.model.scramble.isNotEmpty() }
        app.compose.onNodeWithText("[settings]").performClick()
        app.advance(100)
    }

    private fun click(text: String) {
        app.compose.onNodeWithText(text).performScrollTo().performClick()
        app.advance(100)
    }

    @Test fun togglesAndThemePersist() {
        open()
        // Each label is a toggle, so one click flips it from its default.
        listOf("WCA inspection", "show hundredths while running", "sound", "reduce motion").forEach(::click)
        click("[dark]")
        assertEquals(Palette.Night.heading, app.color("timer"))
        val m = app.model
        // A second model over the same repository and host reads the saved settings; its scope is
        // cancelled up front so it launches no work of its own.
        val again = AppModel(m.repo, m.scrambler, m.host, CoroutineScope(Job().apply { cancel() }))
        assertEquals(listOf(false, true, false, true, ThemeMode.DARK),
            listOf(again.inspection, again.runningHundredths, again.sound, again.reducedMotion, again.themeMode))
        // The running timer machine follows the inspection toggle too, not only the stored
        // preference.
        assertFalse(m.machine.inspection)
        click("[light]")
        assertEquals(Palette.Day.heading, app.color("timer"))
        assertEquals("LIGHT", m.repo.pref("theme"))
    }

    @Test @Config(shadows = [PlayedTrack::class])
    fun testPbSoundAndAnimation() {
        open()
        PlayedTrack.played.clear()
        click("[test PB sound]")
        app.until { PlayedTrack.played.isNotEmpty() }
        // The shadowed player records each buffer it plays; exactly one, the rendered PB chime, is
        // expected.
        assertEquals(listOf(Chime.render(Chime.PB).toList()), PlayedTrack.played)
        // With the clock stopped the animation can't end on its own, so it is seen before the 5 s
        // advance clears it.
        app.compose.mainClock.autoAdvance = false
        click("[test PB animation]")
        assertTrue(app.texts().containsAll(listOf("new pb", "single 9.99")))
        app.advance(5_000)
        assertNull(app.model.party)
        assertFalse("new pb" in app.texts())
    }

    @Test fun syncFolderBrowseAndApply() {
        ShadowEnvironment.addExternalDir("sdcard")
        val ctx = app.compose.activity
        val ops = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        // Starting with all-files access denied makes [browse] first ask for the permission
        // screen.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ERRORED)
        open()
        click("[browse]")
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ALLOWED)
        // Once access is granted and that screen returns, the folder tree picker opens next.
        shadowOf(ctx).receiveResult(settings, Activity.RESULT_OK, null)
        val pick = started()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        // A tree document id of primary:Cubes/sync should map to Cubes/sync under the external
        // storage directory.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Cubes/sync")
        shadowOf(ctx).receiveResult(pick, Activity.RESULT_OK, Intent().setData(tree))
        val path = Environment.getExternalStorageDirectory().resolve("Cubes/sync").path
        app.until { path in app.texts() }
        // Picking a folder only shows it; the restart notice appears after [apply] saves it.
        assertFalse("Restart to apply." in app.texts())
        click("[apply]")
        assertTrue("Restart to apply." in app.texts())
        val host = app.model.host as AndroidHost
        assertEquals(path, host.localPref("syncFolder"))
        // Apply both stores the folder as a local preference and moves the host's root to it.
        assertEquals(path, host.root.path)
    }

    /**
     * Waits until the activity has asked for a result and returns that intent.
     */
    private fun started(): Intent {
        var next: Intent? = null
        app.until { shadowOf(app.compose.activity).nextStartedActivityForResult?.also { next = it.intent } != null }
        return next!!
    }

    @Test fun imageSearchKeySaveAndRemove() {
        open()
        // The key is typed with spaces around it and saved trimmed.
        app.compose.onNodeWithContentDescription("Brave Search API key").performScrollTo().performTextInput(" k3y ")
        click("[save]")
        assertEquals("k3y", app.model.repo.pref("braveApiKey"))
        assertTrue(app.texts().any { it.startsWith("Brave key set") })
        click("[remove]")
        assertNull(app.model.repo.pref("braveApiKey"))
        // Removing clears both the stored preference and the key the host exposes.
        assertNull(app.model.host.braveApiKey)
        assertFalse(app.texts().any { it.startsWith("Brave key set") })
    }

    @Test fun stackmatPane() {
        open()
        StackmatFeed().install().use { feed ->
            feed.show(StackmatState.STOPPED, 12_345)
            click("use stackmat")
            // Without microphone permission the toggle shows a prompt and stays off.
            assertTrue(app.texts().any { "allow the microphone" in it })
            assertFalse(app.model.stackmat.enabled)
            shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            click("use stackmat")
            app.until { "signal ok  ·  12.34  ·  stopped" in app.texts() }
            // [default] picks the default input by clearing the stored choice.
            click("[default]")
            assertNull(app.model.host.localPref("stackmat.input"))
            feed.show(StackmatState.READY, 0)
            app.until { "signal ok  ·  0.00  ·  ready" in app.texts() }
            click("use stackmat")
            // Turning Stackmat off stores "false" and hides the signal line.
            assertEquals("false", app.model.host.localPref("stackmat.enabled"))
            assertFalse(app.texts().any { it.startsWith("signal ok") })
        }
    }

    @Test fun bldSetup() {
        open()
        val repo = app.model.repo
        // This orientation stores an empty rotation string.
        click("[white up, green front]")
        // Buffer buttons are labelled with piece names; index 2 is chosen for both corners and
        // edges.
        click("[${Cube3.pieceName(PieceType.CORNER, 2)}]")
        click("[${Cube3.pieceName(PieceType.EDGE, 2)}]")
        assertEquals(BldSetup(rotation = "", cornerBuffer = 2, edgeBuffer = 2), repo.bldSetup())
        app.compose.onNodeWithContentDescription("${Cube3.stickerName(PieceType.CORNER, 0)} A").performScrollTo().performClick()
        app.advance(100)
        // Clicking a sticker focuses its letter field; typing c there changes only the first three
        // corner letters, as the next assert expects.
        app.compose.onNode(isFocused() and hasSetTextAction()).performTextInput("c")
        app.advance(100)
        assertEquals("CBA" + LetterScheme.SPEFFZ.drop(3), repo.bldSetup().scheme.corners)
        assertEquals(LetterScheme.SPEFFZ, repo.bldSetup().scheme.edges)
        // Reset returns the scheme to the default value while the orientation stays as chosen.
        click("[reset to Speffz]")
        assertEquals(LetterScheme(), repo.bldSetup().scheme)
        assertEquals("", app.model.bld.setup.rotation)
    }
}
