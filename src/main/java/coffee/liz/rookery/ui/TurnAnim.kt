package coffee.liz.rookery.ui

import coffee.liz.rookery.puzzle.Turn

/** The turn currently animating and how far along it is. */
data class TurnAnim(val turn: Turn, val progress: Float)
