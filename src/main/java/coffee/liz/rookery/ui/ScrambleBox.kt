/*
 * Wraps the scramble content in a full-width table.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve

/**
 * The table's ColumnScope is passed as an argument, because ScrambleBoxContent takes it as a
 * parameter and not as a receiver.
 */
@Composable
internal fun ScrambleBox(m: AppModel) = Table(Modifier.fillMaxWidth()) { ScrambleBoxContent(m, this) }
