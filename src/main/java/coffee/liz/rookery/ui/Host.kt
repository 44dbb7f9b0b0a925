package coffee.liz.rookery.ui

import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.bt.CubeBackend
import coffee.liz.rookery.images.ImageHit

/** Pieces of the host the shared UI can't reach on its own. */
interface Host {
    fun localPref(key: String): String?
    fun setLocalPref(key: String, value: String?)
    /**
     * A null result leaves the caller's state as it was, as SyncFolderPicker does.
     */
    suspend fun pickFolder(title: String): String?
    val deviceId: String
    val cubes: CubeBackend
    var syncFolder: String
    var braveApiKey: String?
    val audioSampleRate: Int
    val touchInput: Boolean
    fun setFullscreen(on: Boolean)
    /** Names of the available audio inputs. */
    fun audioInputs(): List<String>
    suspend fun pickFile(title: String, extensions: List<String>): String?
    suspend fun readFile(path: String): ByteArray
    suspend fun readImport(path: String, mainEntry: String?): Pair<String, (String) -> ByteArray?>
    /** Shrinks image bytes, returning the result together with a string describing it. */
    fun shrinkImage(bytes: ByteArray): Pair<ByteArray, String>?
    /**
     * The caller owns the returned handle and should close it when done listening.
     */
    fun openAudio(input: String?, onSamples: (FloatArray, Int) -> Unit): AutoCloseable
    fun playChime(notes: List<Chime.Note>)
    suspend fun clipboardImage(): ByteArray?
    suspend fun fetchBytes(url: String): ByteArray
    suspend fun searchImages(query: String, key: String): List<ImageHit>
}
