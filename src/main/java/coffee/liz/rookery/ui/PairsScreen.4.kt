package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.LetterPair

/**
 * A pair with no entry is read out as "no word".
 */
private fun SemanticsPropertyReceiver.pairCardDescription(pair: String, lp: LetterPair?) {
        contentDescription = "$pair ${lp?.primary ?: "no word"}"
}

// Editor card for one letter pair; its fields start over when the pair changes.
@Composable
private fun PairCard(m: AppModel, pair: String, lp: LetterPair?) {
        // Keyed on the stored word as well as the pair, so a reload that changes the saved word
        // overwrites any unsaved edit here.
        var word by remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }
        var note by remember(pair, lp?.note) { mutableStateOf(lp?.note ?: "") }
        // The extra word and the finder's open state reset only when the pair changes, not when
        // the stored entry reloads.
        var alt by remember(pair) { mutableStateOf("") }
        var finding by remember(pair) { mutableStateOf(false) }
        // The picture search starts from the stored word and restarts whenever that word changes.
        var query by remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }
        // With no stored image this is null, so no picture is drawn and the button reads "Add a
        // picture".
        val image = pairImage(m, lp?.image)
        val c = Rk.c
        Table(Modifier.fillMaxWidth()) {
                Text(
                        text = pair,
                        modifier = Modifier.semantics {
                                heading()
                        },
                        color = c.softBlack
                )
                image?.let {
                        Bitmap(
                                bitmap = it,
                                contentDescription = "$pair picture",
                                width = 180.dp,
                                height = 180.dp
                        )
                }
                if (finding) {
                        ImageFinder(
                                pair,
                                query,
                                onQueryChange = { query = it },
                                onLink = { bytes ->
                                        m.linkImage(pair, bytes) {
                                                // On failure the finder stays open with its query,
                                                // so the user can try again. Only a successful link
                                                // closes it.
                                                error?.let { m.status = it } ?: run {
                                                        m.status = "Saved a picture for $pair."
                                                        finding = false
                                                }
                                        }
                                }
                        )
                } else {
                        Button(
                                { finding = true },
                                container = c.accentPale,
                                contentColor = c.cornflower
                        ) { Text(if (image != null) "Change picture" else "Add a picture") }
                }
                // pair must be non-empty, or indexing its first character throws.
                Labelled("The ${pair[0]} word") {
                        Field(
                                value = word,
                                onValueChange = { word = it },
                                placeholder = "e.g. apple"
                        )
                }
                Labelled("Note (optional)") {
                        Field(
                                value = note,
                                onValueChange = { note = it },
                                minHeight = 88.dp
                        )
                }
                Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                                Field(
                                        value = alt,
                                        onValueChange = { alt = it },
                                        modifier = Modifier.weight(1f),
                                        placeholder = "Another word on the same pairing…"
                                )
                                Button(
                                        {
                                                if (alt.isNotBlank()) m.addSoundalike(pair, alt) {
                                                        // The typed word is cleared only on success, so a
                                                        // failed add keeps it for a retry.
                                                        error?.let { m.status = it } ?: run {
                                                                alt = ""
                                                                m.status = "Added another word for $pair."
                                                        }
                                                }
                                        },
                                        enabled = alt.isNotBlank()
                                ) { Text("Add") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(
                                {
                                        // The blank check repeats the button's enabled rule at
                                        // click time. After a save, the reload brings in the new
                                        // entry, and the fields keyed on it take the stored
                                        // values.
                                        if (word.isNotBlank()) m.savePair(pair, word, note) {
                                                error?.let { m.status = it } ?: run {
                                                        m.status = "Saved $pair."
                                                        // A failed reload replaces the "Saved" status with
                                                        // its error.
                                                        m.load { error?.let { m.status = it } }
                                                }
                                        }
                                },
                                enabled = word.isNotBlank(),
                                container = c.accent,
                                contentColor = c.accentClaret
                        ) { Text("Save $pair") }
                        // This button toggles the finder, while the one above can only open it.
                        Button({ finding = !finding }) { Text(if (finding) "Done" else "Find a picture") }
                }
        }
}
