package app.welmevo.pocket.ui.reader

import android.widget.Toast
import app.welmevo.pocket.PocketApp
import java.io.IOException
import kotlinx.coroutines.CancellationException

suspend fun deleteHighlightAndUpdate(activity: ReaderActivity, id: String, articleId: String) {
    try { activity.hlCall { deleteHighlightRequest(id) } }
    catch (e: IOException) {
        // No connection: queue the deletion to be sent later.
        PocketApp.get().offline.enqueue("hl-del:" + id, "DELETE", "api/highlights/" + id)
    } catch (e: Exception) {
        // Rejected: reported, and the cached list keeps what the server still has.
        if (e is CancellationException) throw e
        activity.runOnUiThread { Toast.makeText(activity, "Delete failed: ${e.message}", Toast.LENGTH_SHORT).show() }
        return
    }
    // Dropped from the cached list once deleted or queued.
    PocketApp.get().offline.mutateHighlights(articleId) { list -> list.filterNot { it.id == id } }
}
