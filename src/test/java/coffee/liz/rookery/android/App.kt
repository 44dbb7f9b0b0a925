/*
 * Gives tests a freshly started MainActivity through a JUnit rule. Before and after each test, it
 * cancels the previous AppModel's coroutine scope and clears MainActivity's static holder, both by
 * reflection. This makes the next launch build a new model. Helpers then drive the Robolectric
 * main looper and the Compose clock together, read a text's drawn colour, capture the window and
 * collect every text in the semantics tree. PlayedTrack shadows AudioTrack to collect the 16-bit
 * samples the app writes.
 */
package coffee.liz.rookery.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.rules.ActivityScenarioRule
import coffee.liz.rookery.ui.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Test helper: MainActivity as the program starts it, once per test. MainActivity keeps its model in a static holder
 * so that it outlives the activity; each test starts with none, so that it builds its own store in this test's folders.
 */
class App : TestRule {
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()
    /**
     * A static field, so get and set take null in place of an instance.
     */
    private val holder = MainActivity::class.java.getDeclaredField("holder").apply { isAccessible = true }
    /**
     * Dropping before the test clears any model left by an earlier test. Dropping after stops the
     * model's coroutines once the test ends.
     */
    private val fresh = object : ExternalResource() {
        override fun before() = drop()
        override fun after() = drop()
    }

    /** The model MainActivity built. */
    val model: AppModel get() = holder.get(null) as AppModel

    /**
     * The model's scope is cancelled before the reference is cleared, so no coroutine from this
     * test keeps running into the next one.
     */
    private fun drop() {
        (holder.get(null) as AppModel?)?.let { m ->
            (AppModel::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(m) as CoroutineScope).cancel()
        }
        holder.set(null, null)
    }

    /**
     * fresh is the outer rule, so its drop runs before the activity launches and after it closes.
     */
    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(fresh).around(compose).apply(base, description)

    /** Runs the main looper and the frames while the app's own threads work, until [done] holds. */
    fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The timeout is in wall-clock time, not app time. Each pass sleeps 10 ms for real and
        // advances the app by 10 ms. A condition that already holds returns without advancing.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // check throws IllegalStateException with "timed out" once the deadline passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            advance(10)
        }
    }

    /** Moves the app's clock on by [ms]: due handler posts and delays run, and frames are drawn. */
    fun advance(ms: Long) {
        // Due main-looper posts run first, then the Compose clock moves on by the same amount,
        // then the test waits for Compose to go idle.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(ms)
        compose.waitForIdle()
    }

    /** The colour the text [text] is drawn in. */
    fun color(text: String) = mutableListOf<TextLayoutResult>().also {
        // The text must match exactly one node, or fetchSemanticsNode fails. The layout action
        // fills the list, and the colour comes from the first result's style.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
    }[0].layoutInput.style.color

    /** The whole window as drawn now. */
    fun shot(): Bitmap = compose.activity.window.decorView.let { v ->
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> {
        // The unmerged tree keeps each child's text separate, where the merged tree would fold
        // them into their parent.
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val out = mutableListOf<String>()
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            // Text holds a list of strings; EditableText holds one.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root)
        return out
    }
}

/** Robolectric's AudioTrack takes no 16-bit writes: this one keeps them, and the samples of each clip played. */
@Implements(AudioTrack::class)
class PlayedTrack : ShadowAudioTrack() {
    private var samples = ShortArray(0)
    @Implementation protected fun native_write_short(data: ShortArray, at: Int, n: Int, format: Int, blocking: Boolean): Int {
        // Copies n shorts starting at the offset and reports all n as written.
        samples += data.copyOfRange(at, at + n); return n
    }
    /**
     * Each play adds a copy of the samples gathered so far to played.
     */
    @Implementation override fun play() { super.play(); played += samples.toList() }
    /**
     * played lives in the companion object, so it is shared by every instance and by every test in
     * the same JVM.
     */
    companion object { val played = mutableListOf<List<Short>>() }
}
