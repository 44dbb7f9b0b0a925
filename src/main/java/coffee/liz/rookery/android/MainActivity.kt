/*
 * Hosts the Compose UI and turns Android activity-result callbacks into suspending calls the app
 * model can await. onCreate builds the Repo, Store and AppModel once and keeps them in the
 * companion, then attaches the current activity to the AndroidHost so pick, ensure, pickFolder and
 * fullscreen can be reached through it. Each suspending call stores a fresh CompletableDeferred in
 * a companion field, launches a registered launcher and awaits. The launcher callback completes
 * whatever deferred is stored at that moment, so a second call of the same kind before the first
 * result replaces the field, and only the newer deferred receives that result.
 */
package coffee.liz.rookery.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.ui.Modifier
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.scramble.TnoodleScrambler
import coffee.liz.rookery.store.FolderBlobStore
import coffee.liz.rookery.store.FolderLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import coffee.liz.rookery.ui.AppModel
import coffee.liz.rookery.ui.RookeryApp
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Kept across activity recreation (e.g. rotation) so the model and any
     * in-progress attempt outlive the activity instance.
     */
    companion object {
        /**
         * Null until the first onCreate and then reused by every later instance.
         */
        private var holder: AppModel? = null

        // Held here too, so a result that reaches a recreated activity completes what the model awaits.
        private var pendingFile: CompletableDeferred<Uri?>? = null
        private var pendingPermissions: CompletableDeferred<Boolean>? = null
        private var pendingSettings: CompletableDeferred<Unit>? = null
        private var pendingTree: CompletableDeferred<Uri?>? = null
    }

    /**
     * Launchers are registered as property initializers so they exist before the activity starts,
     * as registerForActivityResult requires; callbacks use ?. because a result can arrive with no
     * request pending.
     */
    private val openDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            pendingFile?.complete(uri)
        }
    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // True only if every requested permission came back granted; an empty result map also
            // yields true.
            pendingPermissions?.complete(it.values.all { v -> v })
        }
    private val openTree =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            pendingTree?.complete(uri)
        }
    private val openSettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            pendingSettings?.complete(Unit)
        }

    /**
     * Resolve a folder the user picked in the system picker to the plain filesystem
     * path rather than the `content://` tree URI the Storage Access Framework hands back.
     * Prompts for "all files access" first on Android 11+.
     */
    suspend fun pickFolder(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                pendingSettings = CompletableDeferred()
                // If launching the per-package settings screen throws, the general
                // all-files-access screen is opened instead.
                val launched = runCatching {
                    openSettings.launch(
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:$packageName"),
                        )
                    )
                }.isSuccess
                if (!launched) {
                    openSettings.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                }
                // Resumes on any return from settings whatever the result code, so the permission
                // is checked again on the next line rather than trusted.
                pendingSettings!!.await()
                if (!Environment.isExternalStorageManager()) return null
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below API 30 the ordinary runtime permission is enough to reach raw paths.
            if (!ensure(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))) return null
        }

        pendingTree = CompletableDeferred()
        openTree.launch(null)
        val tree = pendingTree!!.await() ?: return null
        // A tree document id such as "primary:Music/Rookery" gives volume "primary" and relative
        // "Music/Rookery"; an id with no colon gives an empty relative path, i.e. the volume root.
        val (volume, relative) = DocumentsContract.getTreeDocumentId(tree).split(':', limit = 2)
            .let { it[0] to it.getOrElse(1) { "" } }
        // The "primary" volume maps to the external storage directory; any other volume id is
        // taken as a directory under /storage.
        val base = if (volume.equals("primary", ignoreCase = true)) {
            Environment.getExternalStorageDirectory()
        } else {
            File("/storage/$volume")
        }
        return File(base, relative).path
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Construction runs only when no model is held yet, so a recreated activity keeps the same
        // model and scope.
        val model = holder ?: run {
            val host = AndroidHost(applicationContext)
            val path = host.root.toPath()
            Repo(
                Store(
                    host.deviceId,
                    FolderLogStorage(path, host.deviceId),
                    FolderBlobStore(path),
                    { System.currentTimeMillis() },
                )
            )
                .let { AppModel(it, TnoodleScrambler().apply { warm(Event.E333) }, host, MainScope()) }
                .also { holder = it }
        }
        (model.host as AndroidHost).activity = this

        // Drawing edge to edge is why the content below is padded by the safe-drawing insets.
        enableEdgeToEdge()

        // Keep the screen on while the app is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            RookeryApp(model, Modifier.windowInsetsPadding(WindowInsets.safeDrawing))
        }
    }

    /**
     * The host is cleared only if it still points at this instance, because a recreated activity
     * may already have attached itself before this one is destroyed.
     */
    override fun onDestroy() {
        (holder?.host as? AndroidHost)?.let { if (it.activity === this) it.activity = null }
        super.onDestroy()
    }

    /** Suspends until the user picks a file; `null` when cancelled. */
    suspend fun pick(mimeTypes: Array<String>): Uri? {
        // Awaiting the local reference keeps this call bound to its own deferred even if
        // pendingFile is later replaced.
        val deferred = CompletableDeferred<Uri?>()
        pendingFile = deferred
        openDocument.launch(mimeTypes)
        return deferred.await()
    }

    /** Requests any missing permissions; true when all of them are granted. */
    suspend fun ensure(permissions: Array<String>): Boolean {
        // Only permissions not yet granted are requested; when none are missing no dialog is
        // launched and the call returns true at once.
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true
        pendingPermissions = CompletableDeferred()
        askPermissions.launch(missing.toTypedArray())
        return pendingPermissions!!.await()
    }

    /** Hides or shows the system bars. */
    fun fullscreen(on: Boolean) {
        val bars = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            bars.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars reappear temporarily when the user swipes from the screen edge.
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            bars.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
