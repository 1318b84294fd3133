package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.offline.OfflineStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clear all offline storage, then update the activity on the main thread. */
internal suspend fun clearAllStorage(offline: OfflineStore, activity: LibraryActivity) {
    offline.clearAll()
    // Views may only be touched on the main thread, so switch there after clearing.
    withContext(Dispatchers.Main) { ShowOfflineRemovedAction(activity).run() }
}
