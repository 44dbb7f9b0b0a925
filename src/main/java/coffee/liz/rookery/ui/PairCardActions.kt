/*
 * Turns the pair card's field submissions and button clicks into AppModel calls. Each one reads
 * the current text from the card's MutableState holders at the moment of the event. The Done
 * variants (Enter in a field) and the Save or Add variants (buttons) make the same call, so the
 * keyboard and the mouse behave alike. Only the finding toggle and the add-word path write state
 * back; the rest only read it.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableState

// Flips image finding; searches when it turns on with a non-blank query, otherwise clears the results.
internal fun onFindingToggle(m: AppModel, finding: MutableState<Boolean>, query: MutableState<String>) {
    val next = !pairCardFinding(finding)
    setPairCardFinding(finding, next)
    // Tests the computed value rather than rereading the state, so the search decision matches
    // what was just stored.
    if (next && pairCardQuery(query).isNotBlank()) m.searchImages(pairCardQuery(query)) else m.clearImageSearch()
}

/**
 * Neither this nor clickImageSearch checks for blank text; only the search button in the card is
 * disabled for a blank query.
 */
internal fun submitImageQuery(m: AppModel, query: MutableState<String>) { m.searchImages(pairCardQuery(query)) }

internal fun clickImageSearch(m: AppModel, query: MutableState<String>) { m.searchImages(pairCardQuery(query)) }

/**
 * The word is passed exactly as typed, with no trimming in this file.
 */
internal fun onMainWordDone(m: AppModel, pair: String, word: MutableState<String>) { m.setPrimaryWord(pair, pairCardWord(word)) }

internal fun onMainWordSave(m: AppModel, pair: String, word: MutableState<String>) { m.setPrimaryWord(pair, pairCardWord(word)) }

internal fun onNoteDone(m: AppModel, pair: String, note: MutableState<String>) { m.setPairNote(pair, pairCardNote(note)) }

internal fun onNoteSave(m: AppModel, pair: String, note: MutableState<String>) { m.setPairNote(pair, pairCardNote(note)) }

/**
 * Reads the alt text before clearing it; swapping the two calls would add an empty word.
 */
internal fun onAltDone(m: AppModel, pair: String, alt: MutableState<String>) { m.addWord(pair, pairCardAlt(alt)); setPairCardAlt(alt, "") }

/**
 * Keeps the same read-then-clear order as onAltDone.
 */
internal fun onAltAdd(m: AppModel, pair: String, alt: MutableState<String>) { m.addWord(pair, pairCardAlt(alt)); setPairCardAlt(alt, "") }

/**
 * These accessors are the only places in this file that touch the holders' value fields directly.
 */
private fun pairCardFinding(finding: MutableState<Boolean>) = finding.value

private fun setPairCardFinding(finding: MutableState<Boolean>, on: Boolean) { finding.value = on }

private fun pairCardQuery(query: MutableState<String>) = query.value

private fun pairCardWord(word: MutableState<String>) = word.value

private fun pairCardNote(note: MutableState<String>) = note.value

private fun pairCardAlt(alt: MutableState<String>) = alt.value

private fun setPairCardAlt(alt: MutableState<String>, text: String) { alt.value = text }
