/*
 * Stores a folder path picked through the host in the shared syncPath state.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableState

internal class SyncFolderPicker(
    private val model: AppModel,
    private val syncPath: MutableState<String>,
) {
    suspend fun pickSyncFolder() {
        // A null pick leaves syncPath unchanged.
        model.host.pickFolder("Sync folder")?.let { syncPath.value = it }
    }
}
