package coffee.liz.rookery.scramble

import coffee.liz.rookery.model.Event

/**
 * Scramble provider. next() returns from the look-ahead cache and queues the one after;
 * [warm] kicks generation ahead of the first call.
 */
interface Scrambler {
	fun next(event: Event): String
	/**
	 * No-op by default, so providers without look-ahead need not override it.
	 */
	fun warm(event: Event) {}

	/** SVG preview of [scramble] for [event], or null if there's nothing to draw. */
	fun previewSvg(event: Event, scramble: String): String?

	/** Solves an external 3x3 state (facelets in URFDLB order) into a Kociemba solution, or null on failure. */
	fun solve3x3(facelets: String): String? = null
}
