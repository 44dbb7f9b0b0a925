package coffee.liz.rookery.stats

/** One stats entry: the current value and the best for [kind]; `null` where there is none. */
public data class StatLine(
    val kind: StatKind,
    val current: Long?,
    val best: Long?,
)
