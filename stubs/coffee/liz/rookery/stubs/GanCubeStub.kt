// Stands in for: a GAN smart cube over Bluetooth LE (protocol generations 2, 3 and 4), the device that
// bt/GanCubeConnector and the GanGen2/3/4 protocol drivers talk to. It advertises through Robolectric's
// ShadowBluetoothLeScanner and serves its GATT service through ShadowBluetoothGatt, so that KableTransport, Kable
// and android.bluetooth run as on a phone. Its messages are laid out as the project's drivers parse them and
// encrypted with the project's GanEncrypter and GanDefinitions keys.
package coffee.liz.rookery.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.SystemClock
import coffee.liz.rookery.bt.CubeState
import coffee.liz.rookery.bt.GanBitReader
import coffee.liz.rookery.bt.GanBitWriter
import coffee.liz.rookery.bt.GanDefinitions
import coffee.liz.rookery.bt.GanEncrypter
import coffee.liz.rookery.bt.GanFacelets
import coffee.liz.rookery.bt.GanGeneration
import coffee.liz.rookery.bt.GanGeneration.GEN2
import coffee.liz.rookery.bt.GanGeneration.GEN3
import coffee.liz.rookery.bt.JvmAes128
import coffee.liz.rookery.puzzle.Cube3x3
import coffee.liz.rookery.puzzle.NxnCube
import com.juul.kable.KableInitializer
import com.juul.tuulbox.coroutines.TuulboxCoroutinesInitializer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.timerTask
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * One simulated cube. [advertise] makes it visible to scans; [turn] turns faces ("R", "U'", "F2" or a sequence
 * "R U R' U'"), sending one move event per quarter turn. The requests the app writes (facelets, battery, hardware,
 * reset to a given state, move history) are answered; [sendFacelets] sends the state unasked; [powerOff] drops the
 * link. Its state is a [NxnCube], its [serial] counts moves mod 256.
 */
class GanCubeStub(
    val generation: GanGeneration,
    val mac: String = "C0:FF:EE:00:00:0${generation.ordinal + 2}",
    val name: String = "GAN-${generation.ordinal + 2}",
) {
    val cube = NxnCube(3)
    /**
     * The battery stays at 77 unless a test sets it, whereas a real cube reports its actual
     * charge.
     */
    var battery = 77
    var serial = 0
        private set

    private val moves = IntArray(256) { -1 } // serial -> face * 2 + prime
    private val gaps = IntArray(256) // serial -> ms since the move before (gen2 sends these)
    private val born = System.nanoTime()
    private var lastMoveAt = 0L
    private val crypt = GanEncrypter(
        JvmAes128,
        if (generation == GEN2 && name.startsWith("AiCube")) GanDefinitions.MOYU_AI_KEY else GanDefinitions.GAN_KEY,
        mac,
    )
    private val radio = Timer(true)
    private var gatt: BluetoothGatt? = null
    private var state: BluetoothGattCharacteristic? = null

    /** Bit offset after the message header of gen3 (magic, type, length) and gen4 (type, length). */
    private val o = if (generation == GEN3) 24 else 16

    private fun now() = (System.nanoTime() - born) / 1_000_000

    /**
     * Advertises every 100 ms while no phone is connected (to scans running then, as a radio does), under [name],
     * its service UUID and manufacturer data holding [mac]. Switches the phone's Bluetooth LE on, which Robolectric
     * leaves neither on nor off.
     */
    fun advertise() {
        val app = RuntimeEnvironment.getApplication()
        // Android runs the startup initializers that the merged manifest names when the app's process starts;
        // Robolectric installs no providers and keeps one sandbox over several tests, so they run here on this one.
        KableInitializer().create(app)
        TuulboxCoroutinesInitializer().create(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        // The signal strength is always -55 dBm here, where a real radio's reading varies with
        // distance.
        val ad = ScanResult(device, ScanRecord.parseFromBytes(record()), -55, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(ad)
        radio.schedule(timerTask {
            if (gatt?.let { shadowOf(it).isConnected } != true) runCatching { scanner.scanCallbacks }.getOrNull()
                ?.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad) }
        }, 0, 100)
    }

    private fun record(): ByteArray = ByteArrayOutputStream().apply {
        fun ad(type: Int, data: ByteArray) { write(data.size + 1); write(type); write(data) }
        val u = UUID.fromString(generation.service)
        ad(0x09, name.toByteArray())
        ad(0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(u.leastSignificantBits).putLong(u.mostSignificantBits).array())
        // Company 0x0001, three bytes, then the MAC reversed.
        ad(0xFF, byteArrayOf(1, 0, 0, 0, 0) + GanDefinitions.saltFromMac(mac))
    }.toByteArray()

    /** The phone's connectGatt reached this cube: serve the service, then report the link up. */
    private fun accept(g: BluetoothGatt) {
        val svc = BluetoothGattService(UUID.fromString(generation.service), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val st = BluetoothGattCharacteristic(UUID.fromString(generation.state),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        st.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        val cmd = object : BluetoothGattCharacteristic(UUID.fromString(generation.command),
            PROPERTY_WRITE, PERMISSION_WRITE) {
            // The phone's write lands here, the cube's end of the link.
            override fun setValue(value: ByteArray?): Boolean = super.setValue(value).also { value?.let(::command) }
        }
        svc.addCharacteristic(st)
        svc.addCharacteristic(cmd)
        shadowOf(g).addDiscoverableService(svc)
        shadowOf(g).allowCharacteristicNotification(st)
        gatt = g
        state = st
        // The link is always reported up 20 ms after connectGatt, with no chance of failing as a
        // real radio link can.
        radio.schedule(timerTask { shadowOf(g).notifyConnection(mac) }, 20)
    }

    /** The cube drops the link and stops advertising. */
    fun powerOff() {
        radio.cancel()
        gatt?.let { shadowOf(it).notifyDisconnection(mac) }
        // The shadow scanner replays every result ever added to each new scan; one that is off is heard no more.
        val scanner = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner)
        (ShadowBluetoothLeScanner::class.java.getDeclaredField("scanResults").apply { isAccessible = true }.get(scanner)
            as MutableSet<*>).removeIf { (it as ScanResult).device.address == mac }
    }

    @Synchronized
    private fun send(bytes: ByteArray) {
        val g = gatt ?: return
        val st = state ?: return
        val on = st.getDescriptor(CCCD)?.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        if (shadowOf(g).isConnected && on == true) shadowOf(g).gattCallback.onCharacteristicChanged(g, st, crypt.encrypt(bytes))
    }

    /** Gen3/gen4 message with its header. */
    private fun msg(type: Int, len: Int) = GanBitWriter(20).apply {
        if (generation == GEN3) put(0, 8, 0x55).put(8, 8, type).put(16, 8, len) else put(0, 8, type).put(8, 8, len)
    }

    /**
     * Quarter turns of the outer faces, one move event each; [lost] turns the cube but loses the events on the air.
     */
    @Synchronized
    fun turn(alg: String, lost: Boolean = false) {
        for (t in alg.split(' ').filter { it.isNotEmpty() }) repeat(if (t.endsWith("2")) 2 else 1) {
            val face = FACES.indexOf(t[0])
            val prime = if (t.endsWith("'")) 1 else 0
            cube.apply(t.take(1) + "'".repeat(prime))
            serial = serial + 1 and 255
            val at = now()
            moves[serial] = face * 2 + prime
            gaps[serial] = (at - lastMoveAt).coerceIn(1, 0xFFFF).toInt()
            lastMoveAt = at
            if (!lost) send(moveMessage(face, prime, at))
        }
    }

    private fun moveMessage(face: Int, prime: Int, at: Long): ByteArray = when (generation) {
        GEN2 -> GanBitWriter(20).put(0, 4, 0x02).put(4, 8, serial).apply {
            // The last seven moves, newest first, with the time since the move before each.
            for (i in 0 until 7) {
                val code = moves[serial - i and 255]
                put(12 + i * 5, 4, if (code < 0) 15 else code / 2).put(16 + i * 5, 1, maxOf(code, 0) % 2)
                put(47 + i * 16, 16, gaps[serial - i and 255])
            }
        }
        else -> msg(0x01, 9).put(o, 32, at, littleEndian = true).put(o + 32, 16, serial, littleEndian = true)
            .put(o + 48, 2, prime).put(o + 50, 6, LIVE_FACE[face])
    }.bytes

    @Synchronized
    fun sendFacelets() {
        val f = Cube3x3.facelets(cube)
        val (cp, co) = pieces(f, CORNERS)
        val (ep, eo) = pieces(f, EDGES)
        val (w, at) = when (generation) {
            GEN2 -> GanBitWriter(20).put(0, 4, 0x04).put(4, 8, serial) to 12
            else -> msg(if (generation == GEN3) 0x02 else 0xED, 16).put(o, 16, serial, littleEndian = true) to o + 16
        }
        val gap = if (generation == GEN2) 0 else 2
        for (i in 0 until 7) w.put(at + 3 * i, 3, cp[i]).put(at + 21 + 2 * i, 2, co[i])
        for (i in 0 until 11) w.put(at + 35 + gap + 4 * i, 4, ep[i]).put(at + 79 + gap + i, 1, eo[i])
        send(w.bytes)
    }

    /** Which piece, and how twisted, sits in each slot of [map] (the drivers' own sticker geometry). */
    private fun pieces(f: String, map: Array<IntArray>): Pair<List<Int>, List<Int>> {
        val n = map[0].size
        return map.map { slot ->
            map.indices.flatMap { j -> (0 until n).map { j to it } }.first { (j, twist) ->
                (0 until n).all { p -> f[slot[(twist + p) % n]] == GanFacelets.SOLVED[map[j][p]] }
            }
        }.unzip()
    }

    private fun sendBattery() = send(when (generation) {
        GEN2 -> GanBitWriter(20).put(0, 4, 0x09).put(8, 8, battery)
        else -> msg(if (generation == GEN3) 0x10 else 0xEF, 1).put(o, 8, battery)
    }.bytes)

    private fun sendHardware() {
        fun GanBitWriter.label(at: Int, n: Int) = apply { name.take(n).forEachIndexed { i, c -> put(at + 8 * i, 8, c.code) } }
        when (generation) {
            GEN2 -> send(GanBitWriter(20).put(0, 4, 0x05).put(8, 8, HW.first).put(16, 8, HW.second)
                .put(24, 8, SW.first).put(32, 8, SW.second).label(40, 8).bytes)
            GEN3 -> send(msg(0x07, 8).label(32, 5).put(72, 4, SW.first).put(76, 4, SW.second)
                .put(80, 4, HW.first).put(84, 4, HW.second).bytes)
            else -> {
                send(msg(0xFA, 5).put(24, 16, 2024, littleEndian = true).put(40, 8, 3).put(48, 8, 14).bytes)
                send(msg(0xFC, minOf(name.length, 17) + 1).label(24, 17).bytes)
                send(msg(0xFD, 2).put(24, 4, HW.first).put(28, 4, HW.second).bytes)
                send(msg(0xFE, 2).put(24, 4, SW.first).put(28, 4, SW.second).bytes)
            }
        }
    }

    /** The moves of [count] serials back from [from], four bits each (face, direction); unknown ones as 7. */
    private fun sendHistory(from: Int, count: Int) {
        val n = minOf(count, 32)
        val w = msg(if (generation == GEN3) 0x06 else 0xD1, n / 2 + 1).put(o, 8, from)
        for (i in 0 until n) {
            val code = moves[from - i and 255]
            w.put(o + 8 + 4 * i, 3, if (code < 0) 7 else HISTORY_FACE[code / 2]).put(o + 11 + 4 * i, 1, maxOf(code, 0) % 2)
        }
        send(w.bytes)
    }

    /** The state a reset command carries: 8 corners (3 + 2 bits), 12 edges (4 + 1 bits). */
    private fun reset(r: GanBitReader, s: Int) {
        val state = CubeState(List(8) { r.bits(s + 3 * it, 3) }, List(8) { r.bits(s + 24 + 2 * it, 2) },
            List(12) { r.bits(s + 40 + 4 * it, 4) }, List(12) { r.bits(s + 88 + it, 1) })
        GanFacelets.toKociemba(state).forEachIndexed { i, c -> cube.stickers[i] = FACES.indexOf(c) }
    }

    @Synchronized
    private fun command(raw: ByteArray) {
        val plain = crypt.decrypt(raw)
        val c = plain.map { it.toInt() and 0xFF }
        val op = when (generation) {
            GEN2 -> c[0]
            GEN3 -> c[1]
            else -> if (c[0] == 0xDD) c[3] else c[0]
        }
        // facelets, battery, hardware, reset, history
        val ops = when (generation) {
            GEN2 -> listOf(0x04, 0x09, 0x05, 0x0A)
            GEN3 -> listOf(0x01, 0x07, 0x04, 0x05, 0x03)
            else -> listOf(0xED, 0xEF, 0xDF, 0xD2, 0xD1)
        }
        when (ops.indexOf(op)) {
            0 -> sendFacelets()
            1 -> sendBattery()
            2 -> sendHardware()
            3 -> reset(GanBitReader(plain), if (generation == GEN2) 8 else 16)
            4 -> sendHistory(c[2], c[4])
        }
    }

    private companion object {
        const val FACES = "URFDLB"
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val HW = 1 to 2
        val SW = 2 to 5
        val LIVE_FACE = listOf(0x02, 0x20, 0x08, 0x01, 0x10, 0x04)
        val HISTORY_FACE = listOf(0x01, 0x05, 0x03, 0x00, 0x04, 0x02)

        @Suppress("UNCHECKED_CAST")
        fun geometry(field: String) =
            GanFacelets::class.java.getDeclaredField(field).apply { isAccessible = true }.get(null) as Array<IntArray>
        val CORNERS = geometry("CORNER_FACELET_MAP")
        val EDGES = geometry("EDGE_FACELET_MAP")
    }
}
