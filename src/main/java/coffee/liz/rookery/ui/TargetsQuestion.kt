package coffee.liz.rookery.ui

import coffee.liz.rookery.bld.PieceType

/** A question for the targets drill. */
internal class TargetsQuestion(val state: IntArray, val type: PieceType, val home: Int, val where: Int)
