/*
 * Compose state for the Stackmat input. change() opens audio through host and feeds samples to a
 * StackmatDecoder. Each decoded packet updates state on scope and goes to StackmatSession, which
 * passes solve times to onSolve. A loop clears live once packets stop; init and chooseInput both
 * go through change().
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.stackmat.StackmatDecoder
import coffee.liz.rookery.stackmat.StackmatPacket
import coffee.liz.rookery.stackmat.StackmatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StackmatModel(
	private val host: Host,
	private val scope: CoroutineScope,
	onSolve: (Long) -> Unit,
) {
	var enabled by mutableStateOf(false)
		private set
	var input by mutableStateOf(host.localPref("stackmat.input"))
		private set
	var error by mutableStateOf<String?>(null)
		private set
	var packet by mutableStateOf<StackmatPacket?>(null)
		internal set
	var level by mutableStateOf(0f)
		private set
	var live by mutableStateOf(false)
		internal set
	/**
	 * Each solve time reaches onSolve in a coroutine launched on scope.
	 */
	internal val session = StackmatSession { ms -> scope.launch { onSolve(ms) } }
	private var lastPacketAt = 0L
	private var line: AutoCloseable? = null
	private var watch: Job? = null // the loop below; a reopen replaces it

	init {
		if (host.localPref("stackmat.enabled") == "true") change(true)
	}

	fun change(on: Boolean) {
		host.setLocalPref("stackmat.enabled", on.toString())
		// Close failures are swallowed so the reset below still runs; every call first tears down
		// the old input.
		line?.let { runCatching { it.close() } }
		line = null
		enabled = on
		error = null
		packet = null
		live = false
		level = 0f
		if (!on) return
		try {
			val decoder = StackmatDecoder(host.audioSampleRate) { p ->
				lastPacketAt = monoMillis()
				// The callback stamps lastPacketAt directly but posts the state writes through
				// scope.
				scope.launch {
					packet = p
					live = true
					session.packet(p)
				}
			}
			line = host.openAudio(input) { samples, n ->
				decoder.feed(samples, n)
				level = decoder.signal
			}
			// Drop the live flag once packets stop arriving for a while.
			watch?.cancel()
			watch = scope.launch {
				while (enabled) {
					delay(500)
					// Example: if the last packet came at 10 000 ms, a check at 13 500 gives 3 500
					// > 3 000, so live turns false.
					if (monoMillis() - lastPacketAt > 3_000) live = false
				}
			}
		} catch (e: Exception) {
			enabled = false
			error = e.message ?: "couldn't open the input"
		}
	}

	fun chooseInput(name: String?) {
		input = name
		host.setLocalPref("stackmat.input", name)
		// The input reopens with the new name only while already enabled.
		if (enabled) change(true)
	}
}
