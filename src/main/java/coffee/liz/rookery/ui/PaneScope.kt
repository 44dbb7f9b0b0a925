package coffee.liz.rookery.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * A screen's way of placing itself into the two global panes.
 */
interface PaneScope {

    /** Places content in the main pane. */
    fun Modifier.main(): Modifier

    /**
     * Places content in the side pane.
     * @param width width of the side pane
     */
    fun Modifier.side(width: Dp): Modifier

    /** Makes side pane content scrollable. */
    fun Modifier.sideScroll(): Modifier
}
