/*
 * Stores blobs in memory, named by fnv64 of the bytes plus the extension; get returns null for
 * unknown names.
 */
package coffee.liz.rookery.store

import coffee.liz.rookery.util.fnv64

class MemoryBlobStore : BlobStore {
    private val blobs = HashMap<String, ByteArray>()
    override fun put(bytes: ByteArray, ext: String): String = "${fnv64(bytes)}.$ext".also { blobs[it] = bytes }
    override fun get(name: String) = blobs[name]
}
