package coffee.liz.rookery.srs

/** One review — the spaced-repetition event log; a [Memory] is a replay of them. */
data class Review(
    /** The reviewed item's key. */
    val item: String,
    /** When (epoch ms) — the time axis the model evolves along. */
    val at: Long,
    val grade: Grade,
    /** How long the recall took (ms), if recorded. */
    val ms: Long? = null,
)
