/*
 * Exercises image search end to end against a local stub server. The test fills a temporary folder
 * with files and starts the server over it. It then queries through BraveImages.url, parses the
 * JSON with BraveImages.parse and fetches the full and thumbnail URLs that come back. Only file
 * names decide matches, so the fixture mixes matching names, a non-matching name and a non-image.
 */
package coffee.liz.rookery.images

import coffee.liz.rookery.stubs.ImageSearchServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import javax.imageio.ImageIO

class ImageSearchTest {
    /** The request AndroidHost.get makes; the status and the body. */
    private fun get(url: String, headers: Map<String, String> = emptyMap()): Pair<Int, ByteArray> {
        // Every URL must be https, including the ones handed back in search hits, so the stub has
        // to serve TLS.
        assertTrue(url.startsWith("https://"))
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", "rookery")
            for ((k, v) in headers) setRequestProperty(k, v)
        }
        try {
            // The status is read first, and only a 2xx reply has its stream read. Any other status
            // yields an empty body, and the connection is dropped in every case.
            return c.responseCode to (if (c.responseCode in 200..299) c.inputStream.use { it.readBytes() } else ByteArray(0))
        } finally { c.disconnect() }
    }

    /**
     * The subscription token travels in a header, and the stub compares it with the key passed to
     * start.
     */
    private fun search(q: String, key: String) =
        get(BraveImages.url(q), mapOf("Accept" to "application/json", "X-Subscription-Token" to key))

    @Test fun searchFindsFilesByNameAndServesTheirBytes() {
        val dir = Files.createTempDirectory("images").toFile()
        val penguin = File(dir, "Emperor_penguin.png").apply {
            ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", this)
        }
        File(dir, "penguin-chick.jpg").writeBytes(byteArrayOf(1, 2, 3))
        File(dir, "walrus.png").writeBytes(byteArrayOf(4))
        File(dir, "penguin.txt").writeText("not an image")
        ImageSearchServer.start(dir, "secret").use { server ->
            assertTrue(BraveImages.url("x").startsWith(server.searchUrl))
            val (status, body) = search("Penguin", "secret")
            assertEquals(200, status)
            val hits = BraveImages.parse(body.decodeToString())
            // Underscores and hyphens in file names become spaces in titles, and matching ignores
            // case. The walrus file and the text file are left out.
            assertEquals(listOf("Emperor penguin", "penguin chick"), hits.map { it.title })
            assertArrayEquals(penguin.readBytes(), get(hits[0].url).second)
            val thumb = ImageIO.read(get(hits[0].thumbnail).second.inputStream())
            // The 400×200 PNG comes back as a 160×80 thumbnail, which keeps the 2:1 shape.
            assertEquals(160 to 80, thumb.width to thumb.height)
            // Bytes that do not decode as an image are served unchanged as their own thumbnail.
            assertArrayEquals(byteArrayOf(1, 2, 3), get(hits[1].thumbnail).second)
            // Both query words must match, so the chick drops out.
            assertEquals(listOf("Emperor penguin"), BraveImages.parse(search("emperor penguin", "secret").second.decodeToString()).map { it.title })
            assertEquals(401, search("penguin", "wrong").first)
        }
        dir.deleteRecursively()
    }
}
