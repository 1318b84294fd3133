package app.welmevo.pocket.ui.reader

import android.widget.Toast
import app.welmevo.pocket.PocketApp
import java.io.IOException
import kotlinx.coroutines.CancellationException

/** Deletes a highlight. Offline-tolerant: an IOException queues `DELETE` for
 *  replay (then the local mutation happens); any other failure surfaces. */
suspend fun ReaderActivity.deleteHighlight(id: String, articleId: String?) {
    try {
        hlCall { PocketApp.get().api.pocket.deleteHighlight(id) }
    } catch (io: IOException) {
        PocketApp.get().offline.enqueue("hl-del:$id", "DELETE", "api/highlights/$id")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        runOnUiThread { Toast.makeText(applicationContext, "Delete failed: ${e.message}", Toast.LENGTH_SHORT).show() }
        // The server still has it, and so does the local cache.
        return
    }
    // Runs once the delete landed or is queued.
    articleId?.let { aid ->
        PocketApp.get().offline.mutateHighlights(aid) { cached -> cached.filterNot { it.id == id } }
    }
}
