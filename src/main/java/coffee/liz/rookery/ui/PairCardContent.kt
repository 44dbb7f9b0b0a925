/*
 * Draws the whole pair card as a stack of bordered sections: a heading, the image bay, the image
 * action row, an optional status line, the optional search panel, and the word editors. Stored
 * data comes from lp and the model, and edited text comes from the holders owned by PairCard.
 * Typing sets a holder directly, while submits and button clicks go through the PairCardActions
 * functions or straight to AppModel and its repo. The finding flag decides whether the search
 * panel and its own copy of the status line are shown.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.model.LetterPair

/** One pair's card: the pair letters and main word, the image bay with its
 *  actions, the image search, and editors for the main word, the note, the
 *  other words and a new word. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun pairCardContent(
    p: Palette,
    m: AppModel,
    pair: String,
    lp: LetterPair?,
    image: ImageBitmap?,
    finding: MutableState<Boolean>,
    query: MutableState<String>,
    word: MutableState<String>,
    note: MutableState<String>,
    alt: MutableState<String>,
) {

    // Head: the pair letters and the main word.
    Row(
        Modifier.fillMaxWidth().edge(p, true).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(pair, style = Rk.t.mono.copy(fontSize = 40.sp, color = p.heading, fontWeight = FontWeight.Bold))
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A pair with no main word shows placeholder text in dim ink, so it cannot be mistaken
            // for a real word.
            BasicText(lp?.primary ?: "no word yet", style = Rk.t.h1.copy(fontSize = 26.sp, color = if (lp?.primary == null) p.inkDim else p.ink))
            // The note line appears whenever a note is stored, even an empty one, and is absent
            // only when the note is null.
            lp?.note?.let { Label(it, color = p.inkDim, style = Rk.t.body.copy(fontStyle = FontStyle.Italic)) }
        }
    }

    // Image bay.
    Box(Modifier.fillMaxWidth().height(230.dp).edge(p, true), contentAlignment = Alignment.Center) {
        // The bay keeps its 230.dp height either way, and ContentScale.Fit scales the picture to
        // fit inside without cropping.
        if (image != null) {
            // With no main word, the pair letters serve as the image description.
            Image(image, lp?.primary ?: pair, Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
        } else {
            Label("no image", color = p.inkDim, style = Rk.t.label)
        }
    }

    // Image actions.
    Row(
        Modifier.fillMaxWidth().edge(p, true).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("image: ", color = p.inkDim)
        // The button shows as active while the search panel is open.
        RetroButton("search", { onFindingToggle(m, finding, query) }, selected = finding.value)
        Label(" · ", color = p.inkDim)
        // File and paste leave the finding and query states alone, so an open search panel stays
        // open.
        RetroButton("file", { m.setPairImageFromFile(pair) })
        Label(" · ", color = p.inkDim)
        RetroButton("paste", { m.setPairImageFromClipboard(pair) }, description = "use the picture on the clipboard")
        // This keys on the stored pair's image, not on the decoded bitmap above. A saved image
        // that failed to decode can still be removed.
        if (lp?.image != null) {
            Label(" · ", color = p.inkDim)
            // Unlike the other actions, removal calls the repository directly and passes null as
            // the new image.
            RetroButton("remove", { m.repo.setPairImage(pair, null) })
        }
    }
    // The status shows here only while the search panel is closed. While it is open, the panel
    // shows it at its own spot, so it never appears twice.
    if (!finding.value && m.imageStatus.isNotEmpty()) {
        Label(m.imageStatus, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = p.gold, style = Rk.t.label)
    }

    // Image search: the query row and the hits as clickable thumbnails.
    if (finding.value) {
        Column(Modifier.fillMaxWidth().edge(p, true).padding(6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Without a key, the query row and hits are hidden entirely, leaving only this notice.
            if (m.braveKey == null) {
                Label("No Brave key (see settings).", color = p.gold)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Typing only updates query; a search runs on Enter through submitImageQuery
                    // or when the button is clicked.
                    RetroField(
                        query.value,
                        { query.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = "search",
                        onSubmit = { submitImageQuery(m, query) },
                        description = "image search",
                    )
                    // Blank queries keep the button disabled.
                    RetroButton("search", { clickImageSearch(m, query) }, enabled = query.value.isNotBlank())
                }
                // Inside the panel the status uses dim ink, while the copy shown when the panel is
                // closed uses gold.
                if (m.imageStatus.isNotEmpty()) {
                    Label(m.imageStatus, color = p.inkDim, style = Rk.t.label)
                }
                FlowRow(
                    Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (hit in m.imageHits) {
                        // A hit whose thumbnail has not decoded yet gives a null bitmap. Its box
                        // then shows an ellipsis and ignores clicks, so a picture is never chosen
                        // unseen.
                        val thumb = decodeImage(m.thumbs[hit.thumbnail])
                        // Each tile has a fixed size of 120 by 96 dp, so the flow row wraps the
                        // hits into even rows.
                        Box(
                            Modifier.size(120.dp, 96.dp).background(p.field).edge(p, true)
                                .clickable(enabled = thumb != null) { m.useImage(pair, hit) }
                                .semantics { contentDescription = "use picture: ${hit.title}" },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (thumb != null) {
                                // The description is null because the enclosing box already
                                // carries "use picture" semantics with the hit title.
                                Image(thumb, null, Modifier.fillMaxSize().padding(2.dp), contentScale = ContentScale.Fit)
                            } else {
                                Label("…", color = p.inkDim)
                            }
                        }
                    }
                }
            }
        }
    }

    // Main word, note, and other words.
    Column(Modifier.fillMaxWidth().edge(p, true).padding(6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("word ", Modifier.width(48.dp), color = p.inkDim)
            // Enter calls setPrimaryWord whether or not the save button beside it is enabled; the
            // enabled test applies only to the button.
            RetroField(
                word.value,
                { word.value = it },
                modifier = Modifier.weight(1f),
                onSubmit = { onMainWordDone(m, pair, word) },
                description = "main word for $pair",
            )
            // Saving needs non-blank text whose trimmed form differs from the current main word.
            // With no main word yet, any non-blank text enables it.
            RetroButton("save", { onMainWordSave(m, pair, word) }, enabled = word.value.isNotBlank() && word.value.trim() != lp?.primary)
        }
        Gap(4.dp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("note ", Modifier.width(48.dp), color = p.inkDim)
            RetroField(
                note.value,
                { note.value = it },
                modifier = Modifier.weight(1f),
                onSubmit = { onNoteDone(m, pair, note) },
                description = "note for $pair",
            )
            // Unlike the word, a blank note can be saved, so an existing note can be cleared. A
            // missing note counts as empty, so the button stays off until the trimmed text
            // differs.
            RetroButton("save", { onNoteSave(m, pair, note) }, enabled = note.value.trim() != (lp?.note ?: ""))
        }

        // Other words, with a choice of which is the main word.
        val others = lp?.words.orEmpty().filter { it != lp?.primary }.sorted()
        Gap(4.dp)
        // The heading appears only when at least one other word exists.
        if (others.isNotEmpty()) Label("other words", color = p.inkDim)
        // The other words leave out the main word and are listed in sorted order, independent of
        // how they were stored.
        for (w in others) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the word all the width the two buttons leave, so the buttons
                // line up at the right on every row.
                Label(w, Modifier.weight(1f))
                // Makes the same setPrimaryWord call as the main-word editor's save, passing this
                // listed word.
                RetroButton("use", { m.setPrimaryWord(pair, w) }, description = "make $w the main word")
                RetroButton("remove", { m.removeWord(pair, w) }, description = "remove $w")
            }
        }

        // Add-a-word row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Enter calls onAltDone without the blank check that gates the add button.
            RetroField(
                alt.value,
                { alt.value = it },
                modifier = Modifier.weight(1f),
                placeholder = "add word",
                onSubmit = { onAltDone(m, pair, alt) },
            )
            // Adding is enabled only for non-blank text.
            RetroButton("add", { onAltAdd(m, pair, alt) }, enabled = alt.value.isNotBlank())
        }
    }
}
