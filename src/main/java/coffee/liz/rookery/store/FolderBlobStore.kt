package coffee.liz.rookery.store

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Folder blob store. Names are content-hashed ("<sha256>.<ext>") so put is idempotent:
 *  identical bytes land on the same file, and get() can
 *  never read a half-written blob (publish is an atomic rename). */
class FolderBlobStore(root: Path) : BlobStore {
    private val dir: Path = root.resolve("blobs").also { Files.createDirectories(it) }

    override fun put(bytes: ByteArray, ext: String): String {
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // ".JPG" becomes "jpg" and an empty result becomes "bin", so the name adds no path
        // characters.
        val e = ext.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
        val ref = "$hex.$e"
        val out = dir.resolve(ref)
        // An existing file already holds these exact bytes, so it is not rewritten.
        if (!Files.exists(out)) {
            // The temp file sits in the same folder so the rename stays on one filesystem and can
            // be atomic.
            val tmp = dir.resolve(".$ref.tmp")
            Files.write(tmp, bytes)
            Files.move(tmp, out, StandardCopyOption.ATOMIC_MOVE)
        }
        return ref
    }

    override fun get(name: String): ByteArray? {
        // Names that could reach outside the blobs folder are refused.
        if (name.contains('/') || name.contains("..")) return null
        val f = dir.resolve(name)
        return if (Files.exists(f)) Files.readAllBytes(f) else null
    }
}
