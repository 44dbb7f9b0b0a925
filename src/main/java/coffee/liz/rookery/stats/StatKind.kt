package coffee.liz.rookery.stats

/** A tracked statistic: a single, or a mean or trimmed average over the last [n] solves. */
public enum class StatKind(public val label: String, public val n: Int, public val mean: Boolean = false) {
    /**
     * trim(1) is 0, so the single average is the result itself.
     */
    SINGLE("single", 1),
    /**
     * This stat uses a plain mean, with no trimming.
     */
    MO3("mo3", 3, mean = true),
    AO5("ao5", 5),
    AO12("ao12", 12),
    AO50("ao50", 50),
    AO100("ao100", 100),
    AO1000("ao1000", 1000),
}
