/*
 * Draws the blindfolded-solving settings: cube orientation, corner and edge buffers, and the
 * letter scheme on a clickable cube net. It reads bld.setup once per recomposition and passes that
 * snapshot to the actions in BldSetupActions, which write a changed copy back through the model.
 * The sticker being edited is local state: a tap on the net sets it through target, and the field
 * that then appears commits one letter through inputLetter, which clears it again.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType

@Composable
internal fun BldSetup(m: AppModel) {
    val bld = m.bld
    // Every callback below is remembered with setup as a key, so it always copies the setup shown
    // now and not an older one.
    val setup = bld.setup
    // The sticker being re-lettered is UI-only state, not part of the setup itself.
    val editing = remember { mutableStateOf<Pair<PieceType, Int>?>(null) }
    Heading("blindfolded")
    // The physical alignment of the cube; changing it only relabels the same stickers.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("orientation: ", color = Rk.c.inkDim)
        // Each preset pairs the label shown in the tabs with the rotation string stored in the
        // setup.
        val presets =
            listOf(
                "yellow up, orange front" to "x2 y'",
                "white up, green front" to "",
                "yellow up, green front" to "z2",
                "white up, orange front" to "y'",
            )
        // If the stored rotation matches no preset, the first preset is shown as selected.
        val current = presets.firstOrNull { it.second == setup.rotation } ?: presets[0]
        // Keyed on bld and setup so the callback stays the same object until either changes.
        val onOrientation = remember(bld, setup) { { r: Pair<String, String> -> setRotation(bld, setup, r) } }
        // Tabs show each preset's label through it.first.
        Tabs(presets, current, { it.first }, onOrientation, style = Rk.t.label)
    }
    // The buffer stickers, one picker per piece type.
    for (t in listOf(PieceType.CORNER, PieceType.EDGE)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("${if (t == PieceType.CORNER) "corner" else "edge"} buffer: ", color = Rk.c.inkDim)
            // Buffer choices are compared by piece, not by sticker, so a buffer set on any sticker
            // of a listed piece still highlights that piece's tab.
            val choices = if (t == PieceType.CORNER) listOf(0, 2, 1, 3) else listOf(1, 2, 0, 3)
            // If no listed piece matches the buffer's piece, the first choice is highlighted.
            val cur = choices.firstOrNull { Cube3.pieceId(t, it) == Cube3.pieceId(t, setup.buffer(t)) } ?: choices[0]
            Tabs(
                choices, cur,
                { Cube3.pieceName(t, it) },
                remember(bld, t, setup) { { setBuffer(bld, t, setup, it) } },
            )
        }
    }
    Gap()
    Label("lettering (click a sticker to change it)", color = Rk.c.inkDim)
    Gap(6.dp)
    // The cube with the current lettering. Tap a sticker to re-letter that one piece by hand
    // (the lettering field below).
    CubeNet(
        setup.solvedColors,
        if (LocalNarrow.current) {
            // Narrow layouts draw smaller stickers.
            27.dp
        } else {
            // Wider layouts use 34dp stickers.
            34.dp
        },
        text = { slot -> target(slot)?.let { (t, pos) -> setup.scheme.letter(t, pos).toString() } },
        selected =
            editing.value?.let { (t, pos) ->
                Cube3.slotOf(
                    t, pos,
                )
            },
        describe = {
                slot ->
            target(slot)?.let { (t, pos) -> "${Cube3.stickerName(t, pos)} ${setup.scheme.letter(t, pos)}" }
        },
        onPick = { slot -> editing.value = target(slot) },
    )
    // The editor row exists only while a sticker is selected.
    editing.value?.let { (t, pos) ->
        val value = remember(editing.value) { mutableStateOf("") }
        // Remembered inside this branch, so it is bound to the field drawn below.
        val focus = remember { FocusRequester() }
        // Ask for focus once the field is actually in the tree.
        LaunchedEffect(editing.value) {
            // A failed focus request is ignored; the field still works, just without focus.
            runCatching { focus.requestFocus() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The row is labelled with the name of the sticker being edited.
            Label("${Cube3.stickerName(t, pos)}: ")
            // The field starts empty for every newly selected sticker, because its value is keyed
            // on the selection.
            RetroField(
                value = value.value,
                onValueChange = {
                        v ->
                    // One letter is kept; the first non-empty input commits and closes the editor,
                    // so one keystroke is enough.
                    inputLetter(bld, setup, t, pos, value, editing, v)
                },
                modifier = Modifier.width(48.dp).focusRequester(focus),
                placeholder = "?",
                style = Rk.t.mono.copy(fontSize = 18.sp),
            )
        }
    }
    // Keyed on setup so the reset copies the current orientation and buffers.
    RetroButton("reset to Speffz", onClick = remember(bld, setup) { { resetScheme(bld, setup) } })
}
