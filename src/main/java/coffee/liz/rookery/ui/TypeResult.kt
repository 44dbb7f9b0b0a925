/*
 * Bundles, for one piece type, traced and recalled text with mistake, solve and difference
 * results.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer

internal class TypeResult(
	val type: PieceType,
	val traced: String,
	val recalled: String,
	val traceMistake: Tracer.Mistake?,
	val recallSolves: Boolean,
	val firstDiff: Int?,
	val leftWrong: List<String>,
	val typos: List<String>,
)
