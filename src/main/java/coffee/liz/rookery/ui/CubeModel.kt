package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coffee.liz.rookery.bt.BleAdvertisement
import coffee.liz.rookery.bt.CubeBackend
import coffee.liz.rookery.bt.GanDefinitions
import coffee.liz.rookery.bt.SmartCube
import coffee.liz.rookery.bt.SmartCubeEvent
import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.store.Repo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Compose-observable state for scanning for, pairing with and talking to a smart cube.
class CubeModel(
    private val repo: Repo,
    val backend: CubeBackend?,
    private val scope: CoroutineScope,
) {
    val found = mutableStateMapOf<String, BleAdvertisement>()
    var scanning by mutableStateOf(false)
        private set
    var status by mutableStateOf("")
        private set
    var connected: SmartCube? by mutableStateOf(null)
        private set
    var battery: Int? by mutableStateOf(null)
        private set
    var hardware: String? by mutableStateOf(null)
        private set
    var facelets: String? by mutableStateOf(null)
        private set
    var moves by mutableIntStateOf(0)
        private set
    var lastMove: String? by mutableStateOf(null)
        private set

    // hooks for whoever consumes the cube's moves and facelet snapshots
    var onMove: (SmartCubeEvent.Move) -> Unit = {}
    var onFacelets: (String) -> Unit = {}

    private var scanJob: Job? = null
    private var linkJob: Job? = null
    private var pollJob: Job? = null
    // set by disconnect(), so rediscover leaves a cube the user put away alone until the next connect
    private var away = false
    // the saved cube linked last, which rediscover looks for first
    private var lastMac: String? = null

    fun scan(seconds: Long = 15) {
        val b = backend ?: return
        stopScan()
        found.clear()
        scanning = true
        status = ""
        scanJob = scope.launch {
            try {
                // Seconds to milliseconds, e.g. 15 becomes 15000. Keying by address makes a repeat
                // advertisement replace the old entry.
                withTimeoutOrNull(seconds * 1000) { b.scan().collect { found[it.address] = it } }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so stopScan isn't shown as a scan error.
                throw e
            } catch (e: Exception) {
                status = e.message ?: "scan failed"
            } finally {
                // Runs on timeout, failure and cancel alike. A cancelled scan leaves the flag to
                // stopScan, since a newer scan may have set it again before this runs.
                if (isActive) scanning = false
            }
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        scanning = false
    }

    private val macShape = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
    /**
     * The MAC is tried from manufacturer data, then the address if it has MAC shape, then a saved
     * device with the same name. Null if none match.
     */
    private fun macOf(adv: BleAdvertisement): String? =
        GanDefinitions.macFromManufacturerData(adv.manufacturerData)
            ?: adv.address.takeIf { it.matches(macShape) }
            ?: repo.devices().firstOrNull { it.name == adv.name }?.mac

    fun pair(adv: BleAdvertisement) {
        val mac = macOf(adv) ?: run {
            status = "can't read this cube's MAC from its advertisement"
            return
        }
        connect(adv.address, adv.name, mac)
    }

    // reconnect to a saved cube: watch the scan stream until that cube (or one of [others])
    // advertises, then connect to whatever address it currently uses.
    fun connectKnown(d: CubeDevice, others: List<CubeDevice> = emptyList()) {
        val b = backend ?: return
        stopScan()
        linkJob?.cancel()
        status = "looking for ${d.name}"
        linkJob = scope.launch {
            try {
                val known = listOf(d) + others
                fun savedOf(a: BleAdvertisement): CubeDevice? {
                    val mac = macOf(a)
                    return known.firstOrNull { k -> (mac != null && mac.equals(k.mac, ignoreCase = true)) || (a.name != null && a.name == k.name) }
                }
                var heardAt = 0L
                val adv = withTimeoutOrNull(12_000) {
                    // first() stops the scan once a match arrives. The 12 s timeout gives null if
                    // nothing matches. d is taken at once; another saved cube once it has been
                    // heard for 2 s, in case d is on too.
                    b.scan().first { a ->
                        val k = savedOf(a) ?: return@first false
                        if (heardAt == 0L) heardAt = monoMillis()
                        k == d || monoMillis() - heardAt > 2_000
                    }
                }
                if (adv == null) {
                    status = "can't hear ${d.name}. turn it to wake it"
                    return@launch
                }
                val k = savedOf(adv)!!
                // Connects to the address heard now but keeps the saved MAC.
                connect(adv.address, adv.name ?: k.name, k.mac)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status = e.message ?: "scan failed"
            }
        }
    }

    /**
     * mac defaults to address when the caller has no separate MAC.
     */
    fun connect(address: String, name: String?, mac: String = address) {
        val b = backend ?: return
        stopScan()
        away = false
        val previous = linkJob
        status = "connecting"

        linkJob = scope.launch {
            // The old link is cancelled from inside the new job, after linkJob already points at
            // it. The check keeps a job from cancelling itself.
            previous?.takeIf { it != coroutineContext[Job] }?.cancel()
            try {
                // Passing scope lets the cube's own work outlive this job.
                val cube = withContext(Dispatchers.Default) { b.connect(scope, address, mac) }
                connected = cube
                status = ""
                battery = null
                hardware = null
                facelets = null
                moves = 0
                lastMove = null
                // Saved in upper case so one cube keeps one record whatever case its MAC was read
                // in.
                val stableMac = mac.uppercase()
                lastMac = stableMac
                repo.saveDevice(CubeDevice(stableMac, cube.name ?: name ?: mac, "gan"))

                // initial identity, battery and facelet requests, spaced out
                launch {
                    delay(200)
                    cube.requestHardware()
                    delay(300)
                    cube.requestBattery()
                    delay(300)
                    cube.requestFacelets()
                }

                // periodic facelet poll so the state never stays stale for long
                launch {
                    delay(2500)
                    while (true) {
                        // A failed poll is swallowed so one bad request doesn't end the loop or
                        // the link.
                        runCatching { cube.requestFacelets() }
                        delay(2500)
                    }
                }

                // Collection suspends for the life of the link, so the request and poll children
                // run until linkJob is cancelled.
                cube.events.collect { e ->
                    when (e) {
                        is SmartCubeEvent.Move -> {
                            moves++
                            lastMove = e.move
                            onMove(e)
                            // Launched as a child so the event collection isn't held up waiting on
                            // the request.
                            if (e.afterGap) launch { runCatching { cube.requestFacelets() } }
                        }
                        is SmartCubeEvent.Facelets -> {
                            facelets = e.facelets
                            onFacelets(e.facelets)
                        }

                        is SmartCubeEvent.Battery -> battery = e.percent
                        is SmartCubeEvent.Hardware ->
                            hardware = listOfNotNull(e.name, e.softwareVersion?.let { "sw $it" }).joinToString(" ")

                        is SmartCubeEvent.Gyro -> Unit
                        SmartCubeEvent.Disconnected -> {
                            connected = null
                            status = "disconnected"
                            // the link is gone: end its job, so that rediscover may look for the cube again
                            coroutineContext[Job]?.cancel()
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                connected = null
                status = e.message ?: "couldn't connect"
            }
        }
    }

    fun disconnect() {
        val c = connected ?: return
        away = true
        scope.launch {
            // State is cleared even if the cube's disconnect fails.
            runCatching { c.disconnect() }
            connected = null
            linkJob?.cancel()
            status = ""
            // the saved device is kept: this is away, not forget
        }
    }

    // the cube is physically back at solved: reset its state and refresh the facelets
    fun markSolved() {
        val c = connected ?: return
        scope.launch {
            runCatching { c.resetToSolved(); delay(200); c.requestFacelets() }
        }
    }

    // AppModel calls this every 2 s: with no cube linked and no scan or link under way, look for the
    // saved cubes again, the one linked last first.
    fun rediscover(host: Host) {
        if (away || connected != null || scanning || linkJob?.isActive == true) return
        val saved = repo.devices().sortedByDescending { it.mac == lastMac }
        saved.firstOrNull()?.let { connectKnown(it, saved.drop(1)) }
    }

    fun forget(mac: String) {
        repo.forgetDevice(mac)
    }
}
