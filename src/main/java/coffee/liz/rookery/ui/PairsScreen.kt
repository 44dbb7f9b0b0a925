package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import org.jetbrains.compose.resources.decodeToImageBitmap

// Decodes the bytes once per distinct array; undecodable or missing bytes give null.
@Composable
fun decodeImage(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
}

/**
 * Looks up the blob again only when blob changes; a null blob gives null without calling m.blob.
 */
@Composable
fun pairImage(m: AppModel, blob: String?): ImageBitmap? =
    decodeImage(remember(blob) { blob?.let { m.blob(it) } })

/**
 * Only these letters count toward a glance; other query characters are dropped, so "a-b" becomes
 * "AB".
 */
const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWX"

@Composable
fun PairsScreen(m: AppModel) {
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Ask for focus once; a refusal is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // The glance is letters-only and at most two: two typed letters show that pair,
    // otherwise the selected pair is shown.
    val glance = query.value.uppercase().filter { it in LETTERS }.take(2)
    val shown = if (glance.length == 2) glance else selected.value

    // Passes the state holders so the pane can change the query and selection.
    Panes { pairsScreenPanes(m, shown, focus, query, selected) }
}
