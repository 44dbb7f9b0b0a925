package coffee.liz.rookery.store

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** Backs a log with a folder: each device appends only to its own directory
 *  (append-only segment files, rotated by size), so no two devices ever write the same file.
 *  `readNew` tails everybody's segments by byte offset, never emitting a partial line. */
class FolderLogStorage(
    private val root: Path,
    private val nodeId: String,
    private val segmentBytes: Long = 8L * 1024 * 1024,
) : LogStorage {
    private val devices = root.resolve("devices")
    private val ownDir = devices.resolve(nodeId).also { Files.createDirectories(it) }
    /**
     * Held only in memory, so a new instance starts every segment from zero.
     */
    private val offsets = HashMap<Path, Long>() // bytes fully consumed, per segment

    private fun currentSegment(): Path {
        val segs = ownDir.listDirectoryEntries("ops-*.jsonl").sorted()
        val last = segs.lastOrNull()
        // The size is checked before writing, so one append can push a segment past segmentBytes.
        if (last != null && Files.size(last) < segmentBytes) return last
        // An unparsable name counts as 0. Six-digit padding keeps the sorted name order numeric up
        // to 999999.
        val next = (last?.name?.removePrefix("ops-")?.removeSuffix(".jsonl")?.toIntOrNull() ?: 0) + 1
        return ownDir.resolve("ops-${next.toString().padStart(6, '0')}.jsonl")
    }

    override fun append(lines: List<String>) {
        if (lines.isEmpty()) return
        val bytes = lines.joinToString("\n", postfix = "\n").toByteArray()
        val seg = currentSegment()
        val before = if (Files.exists(seg)) Files.size(seg) else 0L
        Files.newByteChannel(seg, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE).use { ch ->
            val buf = ByteBuffer.wrap(bytes)
            // A channel write may take only part of the buffer, so it loops until all is written.
            while (buf.hasRemaining()) ch.write(buf)
            (ch as? FileChannel)?.force(false) // flush to disk
        }
        // Advancing by the bytes just written keeps readNew from returning this instance's own
        // lines. That holds only when every earlier byte was read; otherwise readNew starts where
        // it stopped and returns the own lines too, which the replica already holds.
        if ((offsets[seg] ?: 0L) == before) offsets[seg] = before + bytes.size
    }

    override fun readNew(): List<String> {
        if (!Files.exists(devices)) return emptyList()
        val out = mutableListOf<String>()
        // Sorting fixes the read order by device and segment, not by time across devices.
        for (dir in devices.listDirectoryEntries().filter { it.isDirectory() }.sorted()) {
            for (seg in dir.listDirectoryEntries("ops-*.jsonl").sorted()) {
                val from = offsets[seg] ?: 0L
                val size = Files.size(seg)
                if (size <= from) continue
                RandomAccessFile(seg.toFile(), "r").use { f ->
                    f.seek(from)
                    // The unread span must fit in an Int.
                    val bytes = ByteArray((size - from).toInt())
                    f.readFully(bytes)
                    // Only up to the last newline is taken; a trailing partial line is read again
                    // on the next call.
                    val end = bytes.lastIndexOf('\n'.code.toByte())
                    if (end < 0) return@use // only a partial line so far; wait for the rest
                    val text = String(bytes, 0, end)
                    out += text.split('\n').filter { it.isNotBlank() }
                    // The offset moves past the newline, leaving any partial tail unconsumed.
                    offsets[seg] = from + end + 1
                }
            }
        }
        return out
    }
}
