package coffee.liz.rookery.ui

import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.model.Session
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.stats.StatSummary

/** Values derived from the model for the screens. */
data class Derived(
    val sessions: List<Session> = emptyList(),
    val session: Session? = null,
    val sessionSolves: List<Solve> = emptyList(),
    val sessionStats: StatSummary = StatSummary.of(emptyList()),
    val eventStats: StatSummary = StatSummary.of(emptyList()),
    val pairs: Map<String, LetterPair> = emptyMap(),
)
