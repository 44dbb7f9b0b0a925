/*
 * Applies edits from the blindfolded setup screen to the BLD model. Each action copies the
 * BldSetup it is given with one field changed and hands that copy to updateSetup; every other
 * field comes from that setup, so callers should pass the current one. target maps a cube-net slot
 * to a piece type and position. assign keeps each type's letters free of repeats by swapping.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableState
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.LetterScheme
import coffee.liz.rookery.bld.PieceType

/**
 * Only the second element, the rotation string, is stored; the first is ignored.
 */
internal fun setRotation(bld: BldModel, setup: BldSetup, choice: Pair<*, String>) {
    bld.updateSetup(setup.copy(rotation = choice.second))
}

/**
 * Any type other than CORNER sets the edge buffer.
 */
internal fun setBuffer(bld: BldModel, type: PieceType, setup: BldSetup, slot: Int) {
    val updated = if (type == PieceType.CORNER) setup.copy(cornerBuffer = slot)
                  else setup.copy(edgeBuffer = slot)
    bld.updateSetup(updated)
}

internal fun inputLetter(
    bld: BldModel, setup: BldSetup, type: PieceType, pos: Int,
    v: MutableState<String>, editing: MutableState<Pair<PieceType, Int>?>, nv: String,
) {
    // Keeps one uppercase letter. Input with no letter clears the field but leaves the scheme
    // unchanged and editing open.
    val s = nv.uppercase().filter { it.isLetter() }.take(1)
    v.value = s
    if (s.isNotEmpty()) {
        bld.updateSetup(setup.copy(scheme = assign(setup.scheme, type, pos, s[0])))
        // Clearing editing removes the field, so each edit takes exactly one letter.
        editing.value = null
    }
}

internal fun resetScheme(bld: BldModel, setup: BldSetup) {
    // Replaces the whole lettering with a fresh LetterScheme(); rotation and buffers are kept.
    bld.updateSetup(setup.copy(scheme = LetterScheme()))
}

/**
 * Null when neither type has a position for the slot.
 */
internal fun target(slot: Int): Pair<PieceType, Int>? {
    // Corners are tried first, so a slot valid for both types becomes a corner.
    return Cube3.positionOf(PieceType.CORNER, slot)?.let { PieceType.CORNER to it }
        ?: Cube3.positionOf(PieceType.EDGE, slot)?.let { PieceType.EDGE to it }
}

// Places the letter at pos; if it was already used elsewhere, that spot gets the old letter.
private fun assign(s: LetterScheme, type: PieceType, pos: Int, letter: Char): LetterScheme {
    // pos must index into the string of the given type.
    val arr = (if (type == PieceType.CORNER) s.corners else s.edges).toCharArray()
    val old = arr[pos]
    // Looked up before any write, so dup is -1 when the letter is not yet used.
    val dup = arr.indexOf(letter)
    // Swaps instead of duplicating, so letters stay unique: corners "ABC", pos 0, letter 'C' gives
    // "CBA". A letter already at pos is left unchanged.
    if (dup >= 0) arr[dup] = old
    arr[pos] = letter
    // Only the edited type's string changes; the other one is copied unchanged.
    return if (type == PieceType.CORNER) s.copy(corners = arr.concatToString())
           else s.copy(edges = arr.concatToString())
}
