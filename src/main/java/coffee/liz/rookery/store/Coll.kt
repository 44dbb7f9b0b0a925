/*
 * Const strings, inlined where used; changing a value changes the collection name at every
 * reference to it.
 */
package coffee.liz.rookery.store

/** Collection names shared across `Store` callers. */
object Coll {
    const val SOLVE = "solve"
    const val MEMO = "memo"
    const val ALG = "alg"
    const val SESSION = "session"
    const val PAIR = "pair"
    const val PAIR_HISTORY = "pairHist"
    const val DEVICE = "device"
    const val PREFS = "prefs"
    const val REVIEW = "review"
}
