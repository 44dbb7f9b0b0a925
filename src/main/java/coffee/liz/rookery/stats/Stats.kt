package coffee.liz.rookery.stats

/** The bests set in `after` that beat (or are absent from) the bests in `before`. */
fun newPersonalBests(before: StatSummary, after: StatSummary): List<PersonalBest> =
    after.lines.mapNotNull { now ->
        val cur = now.current ?: return@mapNotNull null
        // An unsolved current result never counts as a new best.
        if (cur == Long.MAX_VALUE) return@mapNotNull null
        val old = before.line(now.kind)?.best
        // With no earlier best, any current counts, reported with old as null.
        if (old == null || cur < old) PersonalBest(now.kind, cur, old) else null
    }
