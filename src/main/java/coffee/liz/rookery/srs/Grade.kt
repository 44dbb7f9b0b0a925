package coffee.liz.rookery.srs

/** How well a summons was known — the four-button grade. */
enum class Grade(val value: Int) {
    /**
     * value indexes Fsrs weights and is offset from 3, so keep it 1..4.
     */
    AGAIN(1), // didn't recall — a lapse; stability drops back
    HARD(2),  // recalled, with difficulty
    GOOD(3),  // recalled normally
    EASY(4),  // recalled effortlessly — the longest stretch
}
