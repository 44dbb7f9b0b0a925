package coffee.liz.rookery.model

/** A letter pair with its words. */
data class LetterPair(
    val pair: String,
    val primary: String?,
    val words: Set<String>,
    val note: String?,
    val image: String?,
    val difficulty: Double? = null,
)
