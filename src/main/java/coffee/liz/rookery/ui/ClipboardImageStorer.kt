package coffee.liz.rookery.ui

/**
 * Reads a bitmap image from the system clipboard and shrinks it.
 *
 * @property model The program state, providing the host bridge used to read and shrink the image.
 */
internal class ClipboardImageStorer(
    private val model: AppModel,
) {
    /**
     * Reads the clipboard image (if any) and shrinks it.
     *
     * @return The host's shrunk image result, or null when the clipboard holds no image.
     */
    suspend fun run(): Pair<ByteArray, String>? {
        val bytes = model.host.clipboardImage() ?: return null

        return model.host.shrinkImage(bytes)
    }
}
