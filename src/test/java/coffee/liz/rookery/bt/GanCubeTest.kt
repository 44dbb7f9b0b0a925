/*
 * Runs one GAN cube generation end to end. A stub cube advertises over Robolectric's Bluetooth,
 * KableTransport scans for it, and GanCubeConnector connects with the MAC read from the
 * advertisement. Every cube event goes into an unbounded channel, and next waits for the first
 * event of a given type. The test then checks facelets, move recovery after a lost event, serials
 * and timestamps, splitting of double turns, battery, hardware info, reset and disconnect.
 */
package coffee.liz.rookery.bt

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import coffee.liz.rookery.puzzle.Cube3x3
import coffee.liz.rookery.puzzle.NxnCube
import coffee.liz.rookery.stubs.GanCubeStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each generation's stand-in cube, scanned and connected through KableTransport over Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class GanCubeTest {
    private val solved = GanFacelets.SOLVED

    private fun link(gen: GanGeneration) = runBlocking {
        // Scanning and connecting need both permissions granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val stub = GanCubeStub(gen).apply { advertise() }
        val transport = KableTransport()
        // Takes the first advertisement that GanCubeConnector accepts, failing after 5 s.
        val adv = withTimeout(5_000) { transport.scan().first(GanCubeConnector::isGanCube) }
        assertEquals(gen, GanGeneration.fromServiceUuids(adv.serviceUuids))
        val scope = CoroutineScope(Dispatchers.Default)
        // The non-null assertion fails the test if the advertisement carries no MAC.
        val mac = GanDefinitions.macFromManufacturerData(adv.manufacturerData)!!
        val cube = GanCubeConnector(transport, JvmAes128).connect(scope, adv.address, mac)
        val events = Channel<SmartCubeEvent>(Channel.UNLIMITED)
        // UNDISPATCHED starts the collection before any request is sent, so early events are not
        // missed. The unlimited channel means send never suspends.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { cube.events.collect { events.send(it) } }
        // Events of other types are discarded while waiting, for example a Battery event that
        // arrives while a Move is expected.
        suspend fun <T : SmartCubeEvent> next(type: Class<T>): T =
            withTimeout(5_000) { var e = events.receive(); while (!type.isInstance(e)) e = events.receive(); type.cast(e) }

        // Moves count once the facelets give the serial.
        cube.requestFacelets()
        assertEquals(solved, next(SmartCubeEvent.Facelets::class.java).facelets)
        // The first turn's event is lost: gen2 repeats it in the next message, gen3/gen4 give it on a history request.
        stub.turn("R", lost = true)
        stub.turn("U'")
        val (r, u) = List(2) { next(SmartCubeEvent.Move::class.java) }
        assertEquals(listOf("R", "U'"), listOf(r.move, u.move))
        assertEquals(listOf(1, 2), listOf(r.serial, u.serial))
        // A missing timestamp on the first move counts as 0.
        assertTrue(u.cubeTimestampMs!! >= (r.cubeTimestampMs ?: 0))
        stub.turn("F2")
        // A double turn arrives as two quarter-turn events.
        assertEquals(listOf("F", "F"), List(2) { next(SmartCubeEvent.Move::class.java).move })
        cube.requestFacelets()
        // The facelets after "R U' F2" must match the NxnCube model of the same moves.
        assertEquals(Cube3x3.facelets(NxnCube(3).apply("R U' F2")), next(SmartCubeEvent.Facelets::class.java).facelets)

        cube.requestBattery()
        // 77 is the battery level the stub reports.
        assertEquals(77, next(SmartCubeEvent.Battery::class.java).percent)
        cube.requestHardware()
        val hw = next(SmartCubeEvent.Hardware::class.java)
        assertEquals(listOf(stub.name, "1.2", "2.5"), listOf(hw.name, hw.hardwareVersion, hw.softwareVersion))
        // After the reset, the next facelets read must be solved again.
        cube.resetToSolved()
        cube.requestFacelets()
        assertEquals(solved, next(SmartCubeEvent.Facelets::class.java).facelets)

        // Switching the stub off must produce a Disconnected event.
        stub.powerOff()
        next(SmartCubeEvent.Disconnected::class.java)
        scope.cancel()
    }

    @Test fun gen2() = link(GanGeneration.GEN2)

    @Test fun gen3() = link(GanGeneration.GEN3)

    @Test fun gen4() = link(GanGeneration.GEN4)
}
