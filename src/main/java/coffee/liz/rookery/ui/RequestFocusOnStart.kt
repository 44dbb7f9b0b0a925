package coffee.liz.rookery.ui

import androidx.compose.ui.focus.FocusRequester

/** Best-effort focus request; failures are ignored. */
internal fun requestFocusOnStart(focus: FocusRequester) {
    // Swallows the failure thrown when the requester isn't yet attached.
    runCatching { focus.requestFocus() }
}
