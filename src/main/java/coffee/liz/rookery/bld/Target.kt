package coffee.liz.rookery.bld

/** A single target: the Speffz [pos] of a [type] piece. */
data class Target(val type: PieceType, val pos: Int)
