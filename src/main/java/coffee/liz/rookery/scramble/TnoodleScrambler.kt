package coffee.liz.rookery.scramble

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.puzzle.Cube3x3
import cs.min2phase.Search
import org.worldcubeassociation.tnoodle.scrambles.PuzzleRegistry
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.random.Random

class TnoodleScrambler : Scrambler {
	// A single low-priority daemon thread generates all scrambles in the background.
	private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "scrambler").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } }
	private val ahead = ConcurrentHashMap<Event, Future<String>>()

	/**
	 * Exhaustive `when`: a new Event needs a branch here to compile. Null where tnoodle has no
	 * puzzle (FTO), whose scrambles come from [ftoScramble].
	 */
	private fun registry(e: Event) = when (e) {
		Event.E333, Event.E333OH -> PuzzleRegistry.THREE
		Event.E222 -> PuzzleRegistry.TWO
		Event.E444 -> PuzzleRegistry.FOUR
		Event.E555 -> PuzzleRegistry.FIVE
		Event.E666 -> PuzzleRegistry.SIX
		Event.E777 -> PuzzleRegistry.SEVEN
		Event.E333BF, Event.E333MBF -> PuzzleRegistry.THREE_NI
		Event.E444BF -> PuzzleRegistry.FOUR_NI
		Event.E555BF -> PuzzleRegistry.FIVE_NI
		Event.E333FM -> PuzzleRegistry.THREE_FM
		Event.CLOCK -> PuzzleRegistry.CLOCK
		Event.MINX -> PuzzleRegistry.MEGA
		Event.PYRAM -> PuzzleRegistry.PYRA
		Event.SKEWB -> PuzzleRegistry.SKEWB
		Event.SQ1 -> PuzzleRegistry.SQ1
		Event.FTO -> null
	}

	private fun submit(e: Event) = pool.submit(Callable { registry(e)?.scrambler?.generateScramble() ?: ftoScramble() })

	/** 30 random FTO face turns, never the same face twice in a row. */
	private fun ftoScramble(): String {
		val faces = listOf("U", "F", "R", "L", "B", "D", "BR", "BL")
		val out = ArrayList<String>()
		while (out.size < 30) {
			val f = faces.random()
			if (out.isNotEmpty() && out.last().removeSuffix("'") == f) continue
			out += if (Random.nextBoolean()) f else "$f'"
		}
		return out.joinToString(" ")
	}

	override fun warm(event: Event) {
		// computeIfAbsent keeps repeated warm calls from queueing more than one scramble per
		// event.
		ahead.computeIfAbsent(event) { submit(it) }
	}

	override fun next(event: Event): String {
		// Blocks until generated. If generation threw, get() throws ExecutionException and nothing
		// is queued for this event.
		val s = (ahead.remove(event) ?: submit(event)).get()
		// Refill now so the next call usually finds a finished scramble; the single thread runs
		// queued events in order.
		ahead[event] = submit(event)
		return s
	}

	override fun previewSvg(event: Event, scramble: String): String? = try {
		registry(event)?.scrambler?.drawScramble(scramble, null)?.toString()
	} catch (_: Throwable) {
		null
	}

	private val search: Search by lazy { Search() }

	override fun solve3x3(facelets: String): String? {
		// One shared Search instance; calls go through it one at a time.
		if (facelets == Cube3x3.SOLVED) return ""
		// Caps solutions at 21 moves. min2phase reports failure as a string starting "Error".
		val r = synchronized(search) { search.solution(facelets, 21, 100_000, 0, 0) }
		// Collapses whitespace runs, e.g. "R U  R' " becomes "R U R'".
		return r.takeUnless { it.startsWith("Error") }?.trim()?.replace(Regex("\\s+"), " ")
	}
}
