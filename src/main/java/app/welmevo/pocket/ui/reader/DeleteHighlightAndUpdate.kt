package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import java.io.IOException

suspend fun deleteHighlightAndUpdate(activity: ReaderActivity, id: String, articleId: String) {
    try { activity.hlCall { deleteHighlightRequest(id) } }
    catch (e: IOException) {
        // No connection: queue the deletion to be sent later.
        PocketApp.get().offline.enqueue("hl-del:" + id, "DELETE", "api/highlights/" + id)
    } catch (_: Exception) {}
    // Dropped from the cached list whatever the call's outcome, even after a swallowed non-IO
    // failure.
    PocketApp.get().offline.mutateHighlights(articleId) { list -> list.filterNot { it.id == id } }
}
