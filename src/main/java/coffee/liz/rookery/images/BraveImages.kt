/*
 * Builds request addresses for Brave Search's image API and turns its JSON answers into ImageHit
 * values. The endpoint property is read on every call, so a changed system property takes effect
 * on the next call. parse keeps only well-formed entries of the top-level results array, helped by
 * two small lookups that return null instead of throwing on a missing or wrongly typed key.
 */
package coffee.liz.rookery.images

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.net.URLEncoder

/** One image-search result: the full image [url], its [thumbnail] and the page [title]. */
data class ImageHit(val url: String, val thumbnail: String, val title: String)

/** Brave Search's image API: the request address for a query, and the hits in its JSON answer. */
object BraveImages {
    /**
     * The system property `rookery.imageSearchUrl` replaces the service's address, e.g. with a
     * server on this machine.
     */
    private val endpoint: String
        get() = System.getProperty("rookery.imageSearchUrl") ?: "https://api.search.brave.com/res/v1/images/search"

    /**
     * URLEncoder form-encodes the query, so "red panda" becomes "q=red+panda"; the count is always
     * 20.
     */
    fun url(query: String): String = "$endpoint?q=${URLEncoder.encode(query, "UTF-8")}&count=20"

    /** Results without an image address or a thumbnail are left out; a missing title reads as "". */
    fun parse(body: String): List<ImageHit> {
        // Text that is not a JSON object throws here; a missing or non-array results key gives an
        // empty list.
        val results = Json.parseToJsonElement(body).jsonObject["results"] as? JsonArray ?: return emptyList()
        return results.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Each hit needs both properties.url and thumbnail.src as primitives, or the whole
            // entry is dropped.
            ImageHit(
                url = o.obj("properties")?.str("url") ?: return@mapNotNull null,
                thumbnail = o.obj("thumbnail")?.str("src") ?: return@mapNotNull null,
                title = o.str("title") ?: "",
            )
        }
    }

    private fun JsonObject.obj(k: String) = this[k] as? JsonObject
    /**
     * contentOrNull also turns a JSON null into Kotlin null.
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
}
