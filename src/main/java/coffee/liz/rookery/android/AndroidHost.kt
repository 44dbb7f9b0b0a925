/*
 * Implements the Host interface on Android: private SharedPreferences hold a generated device id
 * and "local."-prefixed settings, and the rest covers the sync folder, chime playback, file
 * picking and zip imports, https fetches, clipboard images and WebP shrinking, GAN cube Bluetooth
 * access and microphone capture. Work that blocks runs on Dispatchers.IO or on daemon threads.
 * Pickers, Bluetooth permission checks, fullscreen and the microphone request all go through the
 * `activity` field, which must be set for them to act. Without it, pickers return null and
 * Bluetooth calls fail their permission check.
 */
package coffee.liz.rookery.android

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.provider.OpenableColumns
import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.bt.BleAdvertisement
import coffee.liz.rookery.bt.CubeBackend
import coffee.liz.rookery.bt.GanCubeConnector
import coffee.liz.rookery.bt.JvmAes128
import coffee.liz.rookery.bt.KableTransport
import coffee.liz.rookery.bt.SmartCube
import coffee.liz.rookery.images.BraveImages
import coffee.liz.rookery.images.ImageHit
import coffee.liz.rookery.ui.Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.UUID
import java.util.zip.ZipFile

class AndroidHost(private val context: Context) : Host {
    /**
     * Null until assigned from outside; while null, pickFile and pickFolder return null, cubes
     * fail their permission check and setFullscreen does nothing.
     */
    var activity: MainActivity? = null

    /**
     * User settings here are stored under "local.<key>", so they never clash with the bare
     * "deviceId" key.
     */
    private val prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE)
    /**
     * Generated once and then read back on every later start. For example, a model "Pixel 7" gives
     * "pixel7-" plus the first six characters of a random UUID; take(16) caps the model part.
     */
    override val deviceId: String = prefs.getString("deviceId", null) ?: run {
        val id = Build.MODEL.filter(Char::isLetterOrDigit).take(16).lowercase() + "-" +
            UUID.randomUUID().toString().take(6)
        prefs.edit().putString("deviceId", id).apply()
        id
    }

    /** The sync folder: the one the user chose when it is usable, else the app's own. */
    val root: File
        get() {
            // External app storage is used when it is mounted, else internal storage; either way
            // the folder is the "sync" subfolder.
            val own = (context.getExternalFilesDir(null) ?: context.filesDir).resolve("sync")
            // Honour a folder the user chose when it exists or can be made and is writable; the app folder is the default.
            val chosen = localPref("syncFolder")?.let { File(it) }
                ?.takeIf { it.isDirectory || it.mkdirs() }
                ?.takeIf(File::canWrite)
            // The getter runs on every access, so a new syncFolder takes effect at once. A chosen
            // folder that cannot be made or written falls back to the app folder.
            return (chosen ?: own).also(File::mkdirs)
        }

    /**
     * Reading returns the resolved root, not the stored text, so after setting an unusable path
     * the getter reports the app's folder.
     */
    override var syncFolder: String
        get() = root.path
        set(path) = setLocalPref("syncFolder", path)

    override fun localPref(key: String) = prefs.getString("local.$key", null)
    override fun setLocalPref(key: String, value: String?) {
        // Passing null deletes the key instead of storing an empty value.
        prefs.edit().apply { if (value == null) remove("local.$key") else putString("local.$key", value) }.apply()
    }

    override var braveApiKey: String?
        get() = localPref("braveApiKey")?.takeIf(String::isNotBlank)
        set(key) = setLocalPref("braveApiKey", key)

    override val touchInput = true

    override fun playChime(notes: List<Chime.Note>) {
        // Runs on a daemon thread so the caller never waits for playback; runCatching drops any
        // audio error silently.
        Thread {
            runCatching {
                val audio = Chime.render(notes)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(Chime.SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(audio.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                track.write(audio, 0, audio.size)
                track.play()
                // Waits for the clip's length plus 200 ms before releasing. For example, if
                // SAMPLE_RATE were 44100, 22050 samples would sleep 500 + 200 = 700 ms.
                Thread.sleep(audio.size * 1000L / Chime.SAMPLE_RATE + 200)
                track.release()
            }
        }.apply { isDaemon = true }.start()
    }

    /** The picked file is copied into the app's own storage so the importer reads it with no further permission. */
    override suspend fun pickFile(title: String, extensions: List<String>): String? {
        val activity = this.activity ?: return null
        // Any MIME type is offered in the picker.
        val uri = activity.pick(arrayOf("*/*")) ?: return null
        return withContext(Dispatchers.IO) {
            // Falls back to "import" when the provider gives no display name.
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: "import"
            // Slashes become underscores so the name stays inside "picked"; a later pick with the
            // same name overwrites the earlier copy.
            val target = File(context.cacheDir, "picked").apply { mkdirs() }.resolve(name.replace('/', '_'))
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
            } ?: return@withContext null
            target.path
        }
    }

    override suspend fun pickFolder(title: String): String? = activity?.pickFolder()

    override suspend fun readFile(path: String): ByteArray = withContext(Dispatchers.IO) {
        File(path).readBytes()
    }

    /** Reads a zip whole into memory; nothing from it is written to disk. */
    override suspend fun readImport(path: String, mainEntry: String?): Pair<String, (String) -> ByteArray?> =
        withContext(Dispatchers.IO) {
            // A non-zip file is read whole as text, and its resolver returns null for every
            // relative path.
            if (!path.lowercase().endsWith(".zip")) Pair(File(path).readText()) { null }
            else {
                // Every non-directory entry is read into a map keyed by its full entry name, and
                // the zip is closed before returning.
                val entries = ZipFile(path).use { zip ->
                    Collections.list(zip.entries()).filter { !it.isDirectory }
                        .associate { it.name to zip.getInputStream(it).readBytes() }
                }
                // The main entry may sit at the zip's root or inside a folder.
                val main = entries.entries.firstOrNull { it.key == mainEntry || it.key.endsWith("/$mainEntry") }
                    ?: error("no $mainEntry in the zip")
                // For example, with main entry "pack/deck.txt" and mainEntry "deck.txt", the
                // prefix is "pack/", so the resolver maps "img/a.png" to "pack/img/a.png".
                val prefix = main.key.removeSuffix(mainEntry ?: "")
                Pair(main.value.decodeToString(), { rel -> entries[prefix + rel] })
            }
        }

    /** Fetches over https and nothing else. */
    private fun get(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
        require(url.startsWith("https://")) { "refusing a non-https address" }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Connect times out after 10 s and each read after 20 s; caller headers are applied
            // after User-Agent and can replace it.
            connectTimeout = 10_000; readTimeout = 20_000; setRequestProperty("User-Agent", "rookery")
            for ((k, v) in headers) setRequestProperty(k, v)
        }
        try {
            // A non-2xx status throws; the finally block disconnects on success and on every
            // failure.
            check(connection.responseCode in 200..299) { "the server said ${connection.responseCode}" }
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    // Checked after each chunk, so at most one 16 KiB chunk past the 12 MiB limit
                    // is buffered before the throw.
                    check(out.size() <= 12 * 1024 * 1024) { "that file is too large" }
                }
            }
            return out.toByteArray()
        } finally { connection.disconnect() }
    }

    override suspend fun searchImages(query: String, key: String): List<ImageHit> = withContext(Dispatchers.IO) {
        // The key goes in the X-Subscription-Token header, and the JSON reply is handed to
        // BraveImages.parse.
        BraveImages.parse(get(BraveImages.url(query), mapOf("Accept" to "application/json", "X-Subscription-Token" to key)).decodeToString())
    }

    override suspend fun fetchBytes(url: String): ByteArray = withContext(Dispatchers.IO) { get(url) }

    /**
     * The clipboard is queried on the main thread, while the stream read switches to IO.
     */
    override suspend fun clipboardImage(): ByteArray? = withContext(Dispatchers.Main) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = runCatching { clipboard.primaryClip }.getOrNull() ?: return@withContext null
        // Only clips whose description lists an image type are read, and only the first item's
        // URI; any failure to open or read yields null.
        if (clip.description?.hasMimeType("image/*") != true) return@withContext null
        val uri = clip.getItemAt(0)?.uri ?: return@withContext null
        withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
    }

    override fun shrinkImage(bytes: ByteArray): Pair<ByteArray, String>? = runCatching {
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
        // The longer side is capped at 640 px. For example, 1920x1080 scales by 1/3 to 640x360,
        // and images already within 640 px are not rescaled.
        val scale = minOf(1f, 640f / maxOf(source.width, source.height))
        // coerceAtLeast(1) keeps very thin images valid: 3000x2 scales to 640x0.43, which becomes
        // 640x1.
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true) else source
        val out = ByteArrayOutputStream()
        @Suppress("DEPRECATION")
        scaled.compress(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP, 82, out)
        out.toByteArray() to "webp"
    }.getOrNull()

    override fun setFullscreen(on: Boolean) { activity?.fullscreen(on) }

    override val cubes = object : CubeBackend {
        // Created on the first scan or connect and shared by both after that.
        private val transport by lazy { KableTransport() }

        /** Asks for the Bluetooth permissions; false when there is no activity to ask from. */
        private suspend fun allowed(): Boolean {
            val activity = this@AndroidHost.activity ?: return false
            // Android 12 and later need the scan and connect permissions; earlier versions need
            // fine location for Bluetooth scanning.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.ensure(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
            } else {
                activity.ensure(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            }
        }

        override fun scan(): Flow<BleAdvertisement> = flow {
            // The check runs inside the flow builder, so permission is asked only when the flow is
            // collected, and a refusal reaches the collector as an exception.
            check(allowed()) { "Bluetooth permission was not granted" }
            // Advertisements that GanCubeConnector does not recognise as GAN cubes are dropped.
            emitAll(transport.scan().filter { GanCubeConnector.isGanCube(it) })
        }

        override suspend fun connect(scope: CoroutineScope, address: String, mac: String): SmartCube {
            check(allowed()) { "Bluetooth permission was not granted" }
            // A fresh connector is built for every connection, using the shared transport and
            // JvmAes128.
            return GanCubeConnector(transport, JvmAes128).connect(scope, address, mac)
        }
    }

    /** No inputs to choose from; openAudio always records from the microphone. */
    override fun audioInputs(): List<String> = emptyList()
    override val audioSampleRate = 44100

    override fun openAudio(input: String?, onSamples: (FloatArray, Int) -> Unit): AutoCloseable {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Ask for it now; the caller has to switch the input on again once it is granted.
            activity?.let { MainScope().launch { it.ensure(arrayOf(Manifest.permission.RECORD_AUDIO)) } }
            error("allow the microphone, then switch the stackmat on again")
        }
        val rate = audioSampleRate
        // The buffer size is in bytes and is at least 8192, even when the platform minimum is
        // smaller.
        val buffer = maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192)
        val rec = AudioRecord(MediaRecorder.AudioSource.UNPROCESSED, rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, buffer)
        // The recorder is released before the throw, so a failed open leaves no native recorder
        // behind.
        check(rec.state == AudioRecord.STATE_INITIALIZED) { rec.release(); "couldn't open the audio input" }
        rec.startRecording()
        val thread = Thread {
            // Both arrays are reused for every read, so onSamples sees only the first n valid
            // floats and must copy any data it keeps.
            val shorts = ShortArray(1024); val floats = FloatArray(1024)
            // The loop ends when close() stops recording or when read returns zero or an error
            // code.
            while (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                val n = rec.read(shorts, 0, shorts.size)
                if (n <= 0) break
                // Maps 16-bit samples onto [-1, 1): -32768 becomes -1.0 and 32767 about 0.99997.
                for (i in 0 until n) floats[i] = shorts[i] / 32768f
                onSamples(floats, n)
            }
        }.apply { isDaemon = true; name = "stackmat-audio"; start() }
        // Stopping ends the read loop, and stop is wrapped so that release and interrupt still run
        // if it throws.
        return AutoCloseable { runCatching { rec.stop() }; rec.release(); thread.interrupt() }
    }
}
