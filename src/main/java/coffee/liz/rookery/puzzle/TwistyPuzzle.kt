package coffee.liz.rookery.puzzle

import kotlin.math.PI

/**
 * A puzzle defined by plane cuts (see [Axis]): its stickers are the [faces] split by those planes,
 * and turning is a permutation of stickers, derived once and cached per move.
 */
class TwistyPuzzle(
	val name: String,
	faces: List<Polygon>,
	val axes: List<Axis>,
	private val notation: (String) -> List<Turn>,
) {
	val faceCount = faces.size

	val stickers: List<Polygon>
	/** Starting face (= color) of each sticker. */
	val stickerFace: IntArray
	/** [axis][sticker] -> slab of the sticker's centroid along that axis. */
	private val slab: Array<IntArray>

	init {
		val out = ArrayList<Polygon>()
		val faceOf = ArrayList<Int>()
		faces.forEachIndexed { fi, face ->
			var parts = listOf(face)
			// Each cut plane of every axis splits every current piece; null halves are dropped, so
			// a piece a plane misses stays whole.
			for (axis in axes) for (k in axis.cuts) parts = parts.flatMap { it.split(axis.normal, k).toList().filterNotNull() }
			out += parts
			repeat(parts.size) { faceOf += fi }
		}
		stickers = out
		stickerFace = faceOf.toIntArray()
		// Slabs are taken at each sticker's centroid, computed once because stickers never change
		// shape.
		slab = Array(axes.size) { a -> IntArray(stickers.size) { s -> axes[a].slabOf(stickers[s].centroid) } }
	}

	fun slabOf(axis: Int, sticker: Int) = slab[axis][sticker]

	/** Stickers are atomic, so which twists are legal is decided once, here: a move is a real move iff this
	 * finds the image of every sticker — post-scramble state then just follows from applying turns. */
	private val perms = HashMap<Turn, IntArray>()

	fun permutation(t: Turn): IntArray = perms.getOrPut(t) {
		val axis = axes[t.axis]
		// Minus sign: with right-handed rotate, amount 1 on an order-4 axis is -π/2, clockwise
		// looking down the normal.
		val angle = -2 * PI * t.amount / axis.order
		IntArray(stickers.size) { s ->
			if (slab[t.axis][s] !in t.layers) s
			else {
				val target = stickers[s].centroid.rotate(axis.normal, angle)
				var best = -1
				var bestD = Double.MAX_VALUE
				for (j in stickers.indices) {
					val d = (stickers[j].centroid - target).length
					if (d < bestD) { bestD = d; best = j }
				}
				// A centroid that lands within 1e-6 of no sticker means the cuts don't allow this
				// turn.
				check(bestD < 1e-6) { "$name: turn $t doesn't map sticker $s onto a sticker (off by $bestD)" }
				best
			}
		}
	}

	fun parse(alg: String) = notation(alg)
	/**
	 * Copied so states never share the cached face array.
	 */
	fun solved() = PuzzleState(this, stickerFace.copyOf())
}
