/*
 * Fills a table with one row per known cube and one row per nearby advertisement. Every row uses
 * the same three equal-weight columns as the header. Known rows offer connect and forget, while
 * nearby rows offer pair and, when present, the signal reading. Every action goes straight to the
 * CubeModel passed in as c. Which advertisements count as nearby, and in what order, is decided by
 * the caller.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bt.BleAdvertisement
import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.ui.Rk.C
import coffee.liz.rookery.ui.Rk.T

// Table body of the smart cubes screen: known devices with connect/forget, nearby advertisements with pair and signal strength.
@Composable
internal fun ColumnScope.SmartCubeTable(known: List<CubeDevice>, nearby: List<BleAdvertisement>, c: CubeModel) {
    Row {
        HeaderCell("name", 2f)
        HeaderCell("address", 2f)
        // The empty header sits over the button column and keeps the three header weights equal to
        // the row cell weights, so the columns line up.
        HeaderCell("", 2f)
    }
    // Known devices come first, in the order of the given list.
    known.forEach { d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Cell(d.name, 2f, style = T.body)
            Cell(d.mac, 2f, style = T.mono.copy(fontSize = 12.sp))
            Row(
                Modifier.weight(2f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                RetroButton("connect", { c.connectKnown(d) }, style = T.label)
                // forget receives only the MAC, while connect receives the whole stored device.
                RetroButton("forget", { c.forget(d.mac) }, style = T.label)
            }
        }
    }
    // Nearby rows follow the known ones, in the order given. SmartCubes passes them sorted by
    // descending signal strength.
    nearby.forEach { a ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Advertisements may carry no name; "?" keeps the cell from rendering blank.
            Cell(a.name ?: "?", 2f, style = T.body)
            Cell(a.address, 2f, style = T.mono.copy(fontSize = 12.sp))
            Row(
                Modifier.weight(2f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // pair receives the whole advertisement, not just its address.
                RetroButton("pair", { c.pair(a) }, style = T.label)
                // Copied to a local so the null check can smart-cast; a property read is not
                // guaranteed to return the same value twice.
                val rssi = a.rssi
                if (rssi != null) {
                    // The leading space separates the reading from the pair button.
                    Label(" $rssi dBm", Modifier.padding(vertical = 4.dp), C.inkDim, T.label)
                }
            }
        }
    }
}
