package coffee.liz.rookery.stats

/** A new personal best and the value it replaced, if any. */
public data class PersonalBest(val kind: StatKind, val value: Long, val previous: Long?)
