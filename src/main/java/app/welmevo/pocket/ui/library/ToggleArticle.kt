package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchArticleRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleArticle(id: String, toggle: String, activity: LibraryActivity) {
    try {
        PocketApp.get().api.pocket.patchArticle(id, PatchArticleRequest(toggle))
    } catch (e: Exception) {
        // Only network errors are queued; any other failure (an error reply) is reported, and the
        // list is left as it was.
        if (e is IOException) {
            // Offline: queue the change for later and apply it locally
            val offline = PocketApp.get().offline
            // Timestamp in the key keeps repeated toggles of one article as separate queue
            // entries.
            offline.enqueue("toggle:$id:$toggle:${System.currentTimeMillis()}",
                "PATCH", "api/articles/$id", """{"toggle":"$toggle"}""")
            // Applied locally so the refresh below already shows the change.
            offline.applyToggle(id, toggle)
            withContext(Dispatchers.Main) { activity.libraryChanged(); activity.refresh() }
            return
        }
        withContext(Dispatchers.Main) { showUpdateFailedToast(activity) }
        return
    }
    withContext(Dispatchers.Main) { activity.libraryChanged(); activity.refresh() }
}
