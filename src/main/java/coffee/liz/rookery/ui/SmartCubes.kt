/*
 * Draws the smart cube section of the settings pane from the cube model. It shows the auto-start
 * choice, then one of two views. A connected cube gets its details, its sticker net and the manual
 * controls. With no connection, the known and nearby devices appear with a scan control. Reading
 * the device store's version flow ties the known list to store changes, so adding or forgetting a
 * device recomposes it. With no Bluetooth backend the function returns early after a notice.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Connect a smart cube: shows the connected cube, or the known and nearby cubes to connect to. */
@Composable
internal fun SmartCubes(m: AppModel) {
    val c = m.cube
    Heading("smart cube")
    // No Bluetooth backend on this platform.
    if (c.backend == null) {
        Label(
            "no Bluetooth on this platform",
            color = Rk.c.inkDim
        )
        // Without a backend nothing else on this screen is drawn.
        return
    }

    // Auto-start delay after a scramble, in seconds; -1 turns it off.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("auto-start after scramble: ", color = Rk.c.inkDim)
        // The tabs offer off and 0 to 3 seconds, and m.autoStart marks the current one. The label
        // lambda turns any negative value into "off" and any other value into seconds, so 2 gives
        // "2s".
        Tabs(
            listOf(-1, 0, 1, 2, 3),
            m.autoStart,
            { if (it < 0) "off" else "${it}s" },
            { m.changeAutoStart(it) },
            style = Rk.t.label)
    }
    // Connected: the cube's details and state. Otherwise the devices to pick from.
    val connected = c.connected
    // Read once into a local so the null check smart-casts and the whole block sees one
    // connection.
    if (connected != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A cube without a name is shown by its address.
            Label(connected.name ?: connected.address)
            // A battery of 80 becomes "battery 80%". A null battery stays null and is dropped by
            // listOfNotNull below.
            val bat = c.battery?.let { "battery ${it}%" }
            // listOfNotNull drops a missing hardware name, battery or last move, so separators sit
            // only between values that are present.
            Label(
                "   " + listOfNotNull(c.hardware, bat, "${c.moves} moves", c.lastMove)
                    .joinToString("  ·  "), color = Rk.c.inkDim, style = Rk.t.label
            )
        }
        // Draw the cube's stickers once a full 54-facelet state is known.
        c.facelets?.takeIf { it.length == 54 }?.let { s ->
            Gap(4.dp)
            // Maps each facelet letter to its face index in URFDLB order, e.g. 'F' gives 2; a
            // letter outside that set gives -1, which is coerced to 0 and drawn in the U face's
            // colour.
            val colorIndex = IntArray(54) { "URFDLB".indexOf(s[it]).coerceAtLeast(0) }
            CubeNet(colorIndex, 16.dp)
        }
        // Manual controls.
        Row(verticalAlignment = Alignment.Top) {
            RetroButton(
                "mark solved",
                { c.markSolved() },
                description = "tell the cube it is solved now")
            Label(" · ", Modifier.padding(horizontal = 0.dp, vertical = 4.dp), Rk.c.inkDim)
            RetroButton("disconnect", { c.disconnect() })
        }

    } else {
        // Not connected: known cubes + any nearby new ones.
        // Read so that the list follows the store: a forgotten cube leaves it.
        m.repo.store.version.collectAsState().value
        val known = m.repo.devices()
        // MACs are uppercased on both sides, so a nearby device matches a known one whatever the
        // case of its address.
        val knownMacs = known.map { it.mac.uppercase() }.toSet()
        // not already listed under known, by address or by name
        val nearby = c.found.values.filter { it.address.uppercase() !in knownMacs && known.none { d -> d.name == it.name } }
            .sortedByDescending { it.rssi ?: -999 }
        // With no known and no nearby cubes the table is skipped and only the scan row shows.
        if (known.isNotEmpty() || nearby.isNotEmpty()) Table { SmartCubeTable(known, nearby, c) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While a scan runs the button stops it; otherwise it starts one. Both actions go to
            // the cube model.
            if (c.scanning) {
                RetroButton("stop", { c.stopScan() })
            } else RetroButton("scan", { c.scan() })
            // An empty status reads "scanning" while a scan runs and stays blank otherwise.
            Label(
                "  " + c.status.ifEmpty { if (c.scanning) "scanning" else "" },
                color = Rk.c.inkDim,
                style = Rk.t.label
            )
        }
    }
}
