package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableState

// Flips image finding; searches when it turns on with a non-blank query, otherwise clears the results.
private fun onFindingToggle(m: AppModel, finding: MutableState<Boolean>, query: MutableState<String>) {
    val next = !pairCardFinding(finding)
    setPairCardFinding(finding, next)
    // Tests the computed value rather than rereading the state, so the search decision matches
    // what was just stored.
    if (next && pairCardQuery(query).isNotBlank()) m.searchImages(pairCardQuery(query)) else m.clearImageSearch()
}

private fun onSearchQueryA(m: AppModel, query: MutableState<String>) { m.searchImages(pairCardQuery(query)) }

private fun onSearchQueryB(m: AppModel, query: MutableState<String>) { m.searchImages(pairCardQuery(query)) }

private fun onPrimaryWordA(m: AppModel, pair: String, word: MutableState<String>) { m.setPrimaryWord(pair, pairCardWord(word)) }

private fun onPrimaryWordB(m: AppModel, pair: String, word: MutableState<String>) { m.setPrimaryWord(pair, pairCardWord(word)) }

private fun onPairNoteA(m: AppModel, pair: String, note: MutableState<String>) { m.setPairNote(pair, pairCardNote(note)) }

private fun onPairNoteB(m: AppModel, pair: String, note: MutableState<String>) { m.setPairNote(pair, pairCardNote(note)) }

/**
 * Reads the alt text before clearing it; swapping the two calls would add an empty word.
 */
private fun onAddWordA(m: AppModel, pair: String, alt: MutableState<String>) { m.addWord(pair, pairCardAlt(alt)); setPairCardAlt(alt, "") }

/**
 * Keeps the same read-then-clear order as onAddWordA.
 */
private fun onAddWordB(m: AppModel, pair: String, alt: MutableState<String>) { m.addWord(pair, pairCardAlt(alt)); setPairCardAlt(alt, "") }
