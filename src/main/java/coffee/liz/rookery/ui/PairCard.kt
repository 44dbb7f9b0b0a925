/*
 * Builds the editor card for one letter pair. The card's editable text and toggles are kept in
 * remembered MutableState holders. These are handed, with the palette and the decoded image, to
 * pairCardContent, which draws the card and passes the same holders to the action functions. The
 * keys on each remember decide whether an edit survives a recomposition or is replaced by the
 * stored LetterPair.
 */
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
        // For example, pair "AB" with primary word "apple" reads "AB apple", and with no entry it
        // reads "AB no word".
        contentDescription = "$pair ${lp?.primary ?: "no word"}"
}

// Editor card for one letter pair; its fields start over when the pair changes.
@Composable
internal fun PairCard(m: AppModel, pair: String, lp: LetterPair?) {
        // Keyed on the stored word as well as the pair, so a reload that changes the saved word
        // overwrites any unsaved edit here.
        val word = remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }
        // The note follows the word's rule: a change to the stored note replaces the field text,
        // and a missing note starts the field empty.
        val note = remember(pair, lp?.note) { mutableStateOf(lp?.note ?: "") }
        // The extra word and the finder's open state reset only when the pair changes, not when
        // the stored entry reloads.
        val alt = remember(pair) { mutableStateOf("") }
        val finding = remember(pair) { mutableStateOf(false) }
        // The picture search starts from the stored word and restarts whenever that word changes.
        val query = remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }
        // With no stored image this is null, and the image bay reads "no image".
        val image = pairImage(m, lp?.image)
        // Read once here and passed down as the palette p that every section of the card uses.
        val c = Rk.c
        Table(Modifier.fillMaxWidth()) {
                // The holders are passed as MutableState objects rather than values, so the
                // content and action code read and write the same state PairCard remembers.
                pairCardContent(c, m, pair, lp, image, finding, query, word, note, alt)
        }
}
