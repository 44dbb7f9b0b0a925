package coffee.liz.rookery.ui

import coffee.liz.rookery.images.ImageHit

/**
 * Downloads an image-search result's thumbnail and caches it.
 *
 * @property model The program state; the fetched bytes are stored into its thumbnail cache.
 * @property hit The search result whose thumbnail image to fetch.
 */
internal class ThumbnailFetcher(
    private val model: AppModel,
    private val hit: ImageHit,
) {
    /**
     * Fetches the thumbnail bytes and, on success, caches them for display.
     *
     * Failures are swallowed and leave the cache untouched.
     */
    suspend fun run() {
        val url = hit.thumbnail
        val fetched = runCatching { model.host.fetchBytes(url) }
        fetched.onSuccess { bytes -> model.thumbs[url] = bytes }
    }
}
