/*
 * Holds the session picker pieces and the solve table for the current session. sessionItems adds
 * one row per existing session, and sessionModeButtons adds one button per event. Choosing either
 * updates the model, clears the caller's mode string and then calls onPicked. renameSessionSubmit
 * and deleteSessionAndClose each apply one model change and clear the mode the same way.
 * SolveTable lists the session's solves in reverse order in a lazy column, and tapping a row sets
 * the model's selected solve.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Session
import coffee.liz.rookery.model.formatSolve

// ---- Session picker ----

internal fun LazyListScope.sessionItems(
    model: AppModel,
    session: Session?,
    onPicked: () -> Unit,
    modeState: MutableState<String>,
) {
    // There is one row per entry in model.derived.sessions, and the row whose id matches session
    // is marked selected and drawn in selectInk. A null session selects no row. The model is
    // updated before onPicked runs, so the callback already sees the new session selected.
    itemsIndexed(model.derived.sessions) { _, s ->
        SelectRow(
            selected = s.id == session?.id,
            onClick = {
                model.selectSession(s.id)
                modeState.value = ""
                onPicked()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // One line with an ellipsis keeps long titles from growing the row.
            Text(
                s.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (s.id == session?.id) Rk.c.selectInk else Rk.c.ink,
                style = Rk.t.label,
            )
        }
    }
}

/**
 * As a FlowRowScope extension, these buttons wrap onto further lines when the row runs out of
 * width.
 */
@Composable
internal fun FlowRowScope.sessionModeButtons(
    onPicked: () -> Unit,
    model: AppModel,
    modeState: MutableState<String>,
) {
    // One button per Event entry, in declaration order. Picking one creates a session, resets
    // modeState and reports the pick.
    Event.entries.forEach { e -> RetroButton(e.short, {
        model.createSession(e)
        modeState.value = ""
        onPicked()
    }, description = "new ${e.title} session", style = Rk.t.label) }
}

/**
 * Renames the given session to the current text in name, then leaves rename mode by clearing
 * modeState.
 */
internal fun renameSessionSubmit(
    s: Session,
    name: MutableState<String>,
    model: AppModel,
    modeState: MutableState<String>,
) {
    // The name goes through as typed, with no trimming or empty check here.
    model.renameSession(s.id, name.value)
    modeState.value = ""
}

/**
 * Deletes the session by id and clears modeState. This function itself has no confirmation step.
 */
internal fun deleteSessionAndClose(
    s: Session,
    model: AppModel,
    modeState: MutableState<String>,
) {
    model.deleteSession(s.id)
    modeState.value = ""
}

// ---- Solve table ----

@Composable
internal fun SolveTable(model: AppModel, modifier: Modifier) {
    // sessionSolves is shown reversed, so its last element becomes the top row and is numbered
    // solves.size.
    val state = model.derived
    val solves = state.sessionSolves

    // Scroll back to the top whenever the number of solves changes.
    val listState = rememberLazyListState()
    // Keyed on the count, so edits that keep the same number of solves don't scroll. The empty
    // case is skipped because no list is shown then.
    LaunchedEffect(solves.size) {
        if (solves.isNotEmpty()) listState.scrollToItem(0)
    }

    // The header uses the same 36dp width and 1.3 and 2.6 weights as each solve row, so the
    // columns line up.
    Table(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            Text("#", Modifier.width(36.dp), color = Rk.c.ink, style = Rk.t.label)
            Text("Time", Modifier.weight(1.3f), color = Rk.c.ink, style = Rk.t.label)
            Text("Scramble", Modifier.weight(2.6f), color = Rk.c.ink, style = Rk.t.label)
        }
        if (solves.isEmpty()) {
            Text("(no solves yet)", color = Rk.c.inkDim, style = Rk.t.label)
        } else {
            LazyColumn(state = listState) {
                // asReversed gives a reversed view of the list rather than a sorted copy. Index i
                // here counts from the end of sessionSolves.
                itemsIndexed(solves.asReversed()) { i, s ->
                    Row(Modifier.fillMaxWidth().clickable { model.selectedSolveId = s.id }) {
                        // Numbers count down from the top: with 5 solves, index 0 shows 5 and the
                        // last row shows 1.
                        Text("${solves.size - i}", Modifier.width(36.dp), color = Rk.c.inkDim, style = Rk.t.label)
                        Text(formatSolve(s), Modifier.weight(1.3f), color = Rk.c.ink, style = Rk.t.label)
                        // Long scrambles are cut to one line with an ellipsis, so every row keeps
                        // the same height.
                        Text(
                            "${s.scramble}",
                            Modifier.weight(2.6f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = Rk.c.inkDim,
                            style = Rk.t.label,
                        )
                    }
                }
            }
        }
    }
}
