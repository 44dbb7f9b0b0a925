package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Whether [Panes] should stack its panes vertically instead of placing them side by side.
 */
val LocalNarrow = staticCompositionLocalOf { false }

/**
 * The two-pane layout container. On a wide window it renders 'main' and a fixed-width side pane
 * in a row, with 'main' taking the remaining width. When [LocalNarrow] is set it stacks them in a
 * column that scrolls as a whole, with 'main' at a fixed height and the side pane at full width.
 */
@Composable
fun Panes(modifier: Modifier = Modifier, content: @Composable PaneScope.() -> Unit) {
    if (LocalNarrow.current) {
        Column(
            modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            content(object : PaneScope {
                // The scrolling column gives unbounded height, so main needs a fixed height;
                // fillMaxHeight or weight would have nothing to fill.
                override fun Modifier.main(): Modifier = fillMaxWidth().height(300.dp)
                // The requested width is ignored here, and the side pane spans the column.
                override fun Modifier.side(width: Dp): Modifier = fillMaxWidth()
                // Left unchanged because the column already scrolls, and a second vertical scroll
                // inside it would be measured with unbounded height.
                override fun Modifier.sideScroll(): Modifier = this
            })
        }
    } else {
        Row(
            modifier = modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Remembered once per Row, so every sideScroll call in content shares this one scroll
            // position.
            val scroll = rememberScrollState()
            content(object : PaneScope {
                // weight(1f) gives main whatever width is left after the side panes and the 14dp
                // gaps.
                override fun Modifier.main(): Modifier = weight(1f).fillMaxHeight()
                override fun Modifier.side(width: Dp): Modifier = width(width).fillMaxHeight()
                override fun Modifier.sideScroll(): Modifier = verticalScroll(scroll)
            })
        }
    }
}
