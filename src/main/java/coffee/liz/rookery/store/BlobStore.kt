package coffee.liz.rookery.store

/** Content-addressed blobs.
 *  `put` returns a stable name; `get` is by name. */
interface BlobStore {
    /**
     * Callers keep the returned name; it is what get accepts.
     */
    fun put(bytes: ByteArray, ext: String): String
    /**
     * Null when no blob has that name.
     */
    fun get(name: String): ByteArray?
}
