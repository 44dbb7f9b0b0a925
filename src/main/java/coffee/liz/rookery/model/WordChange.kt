package coffee.liz.rookery.model

/**
 * A logged change of a word-pair word: the [pair], what it was ([from]), what it became ([to]),
 * when ([at]) and where the change was made ([source]). [from] and [to] may be null.
 */
data class WordChange(
    val pair: String,
    val from: String?,
    val to: String?,
    val at: Long,
    val source: String,
)
