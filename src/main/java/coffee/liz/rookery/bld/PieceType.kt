/*
 * Distinguishes corner pieces from edge pieces, which selects the position table and lettering
 * used.
 */
package coffee.liz.rookery.bld

enum class PieceType { CORNER, EDGE }
