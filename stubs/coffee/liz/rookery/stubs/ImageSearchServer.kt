/*
 * Stand-in for the image-search web service that images/BraveImages addresses. An HTTPS
 * server on this machine (JDK only) answers the GET that BraveImages.url forms, checking the
 * X-Subscription-Token header that android/AndroidHost.searchImages sends, by searching the
 * file names of a folder of images for the query's words, in the JSON shape BraveImages.parse
 * reads (results[].properties.url, results[].thumbnail.src, results[].title); it serves the
 * images and thumbnails those addresses name. Its certificate is made by keytool at start and
 * trusted by this JVM's HttpsURLConnection, next to the usual authorities.
 */
package coffee.liz.rookery.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class ImageSearchServer private constructor(private val folder: File, private val token: String) : AutoCloseable {
    private val server: HttpsServer
    /** https://127.0.0.1:port — the images and thumbnails live under it. */
    val baseUrl: String
    /** The search address, also set as the system property `rookery.imageSearchUrl`. */
    val searchUrl: String

    init {
        val (context, cert) = selfSigned()
        trusted += cert
        trustOnce()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext(SEARCH_PATH) { ex -> answer(ex) { search(ex) } }
        server.createContext("/images/") { ex -> answer(ex) { file(ex, "/images/")?.let { it.readBytes() to type(it) } } }
        server.createContext("/thumbnails/") { ex -> answer(ex) { file(ex, "/thumbnails/")?.let { thumbnail(it) } } }
        server.start()
        baseUrl = "https://127.0.0.1:${server.address.port}"
        searchUrl = baseUrl + SEARCH_PATH
        System.setProperty(PROPERTY, searchUrl)
    }

    override fun close() {
        if (System.getProperty(PROPERTY) == searchUrl) System.clearProperty(PROPERTY)
        server.stop(0)
    }

    /** Sends the handler's (body, content type), 404 when it gives null, 401 for a wrong token. */
    private fun answer(ex: HttpExchange, handle: () -> Pair<ByteArray, String>?) = ex.use {
        val result = if (ex.requestMethod != "GET") null else runCatching(handle).getOrElse { e ->
            if (e is Refused) return@use ex.sendResponseHeaders(401, -1)
            throw e
        }
        if (result == null) return@use ex.sendResponseHeaders(404, -1)
        ex.responseHeaders.add("Content-Type", result.second)
        ex.sendResponseHeaders(200, result.first.size.toLong())
        ex.responseBody.write(result.first)
    }

    private class Refused : Exception()

    /** Files whose names (split at non-letters) contain every word of q; count caps the hits. */
    private fun search(ex: HttpExchange): Pair<ByteArray, String> {
        if (ex.requestHeaders.getFirst("X-Subscription-Token") != token) throw Refused()
        val params = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val words = params["q"].orEmpty().lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val count = params["count"]?.toIntOrNull() ?: 20
        /**
         * Hits come from substring matches of the query's words against the file names in one
         * folder, unlike the Brave Image Search API, which searches the web; a query with no
         * letters or digits matches nothing here.
         */
        val hits = images().filter { f ->
            val name = f.nameWithoutExtension.lowercase()
            words.isNotEmpty() && words.all { it in name }
        }.take(count)
        val body = buildJsonObject {
            put("type", "images")
            putJsonObject("query") { put("original", params["q"].orEmpty()) }
            putJsonArray("results") {
                // Each result here has only type, title, thumbnail.src and properties.url; the
                // Brave service's image results also carry further fields, such as the page url,
                // source and confidence.
                for (f in hits) addJsonObject {
                    val name = URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
                    put("type", "image_result")
                    put("title", f.nameWithoutExtension.replace(Regex("[_-]+"), " "))
                    putJsonObject("thumbnail") { put("src", "$baseUrl/thumbnails/$name") }
                    putJsonObject("properties") { put("url", "$baseUrl/images/$name") }
                }
            }
        }
        return body.toString().toByteArray() to "application/json"
    }

    private fun images() = folder.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in TYPES }.sortedBy { it.name }

    private fun file(ex: HttpExchange, prefix: String): File? {
        val name = URLDecoder.decode(ex.requestURI.rawPath.removePrefix(prefix), "UTF-8")
        return images().firstOrNull { it.name == name }
    }

    private fun type(f: File) = TYPES.getValue(f.extension.lowercase())

    /** The image scaled to at most 160 px on a side as PNG; formats ImageIO can't read are sent whole. */
    private fun thumbnail(f: File): Pair<ByteArray, String> {
        val image = ImageIO.read(f) ?: return f.readBytes() to type(f)
        val scale = minOf(1.0, 160.0 / maxOf(image.width, image.height))
        val w = maxOf(1, (image.width * scale).toInt()); val h = maxOf(1, (image.height * scale).toInt())
        val small = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        small.createGraphics().apply { drawImage(image, 0, 0, w, h, null); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(small, "png", out)
        return out.toByteArray() to "image/png"
    }

    companion object {
        const val PROPERTY = "rookery.imageSearchUrl"
        const val SEARCH_PATH = "/res/v1/images/search"
        private val TYPES = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp")
        private val trusted = CopyOnWriteArrayList<X509Certificate>()
        private var trusting = false

        /** Serves the images in [folder] to requests carrying [token], and points BraveImages at it. */
        fun start(folder: File, token: String) = ImageSearchServer(folder, token)

        /** A key pair and certificate for 127.0.0.1 and localhost, made by the JDK's keytool. */
        private fun selfSigned(): Pair<SSLContext, X509Certificate> {
            val dir = Files.createTempDirectory("image-search").toFile()
            val store = File(dir, "server.p12"); val pass = "stand-in".toCharArray()
            try {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(pass), "-keypass", String(pass))
                    .redirectErrorStream(true).start()
                val log = p.inputStream.readBytes().decodeToString()
                check(p.waitFor() == 0) { "keytool failed: $log" }
                val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
                val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
                val context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
                return context to ks.getCertificate("server") as X509Certificate
            } finally { dir.deleteRecursively() }
        }

        /** HttpsURLConnection trusts the usual authorities and, besides, the stand-ins' certificates. */
        @Synchronized
        private fun trustOnce() {
            if (trusting) return
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            val usual = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = usual.checkClientTrusted(chain, authType)
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    if (chain.firstOrNull() !in trusted) usual.checkServerTrusted(chain, authType)
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = usual.acceptedIssuers + trusted
            }
            val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            trusting = true
        }
    }
}
