package app.welmevo.pocket.ui.reader

import android.widget.Toast
import app.welmevo.pocket.PocketApp
import java.io.IOException

/** Deletes a highlight. Offline-tolerant: an IOException queues `DELETE` for
 *  replay (then the local mutation happens); any other failure surfaces. */
suspend fun ReaderActivity.deleteHighlight(id: String, articleId: String?) {
    try {
        hlCall { PocketApp.get().api.pocket.deleteHighlight(id) }
    } catch (io: IOException) {
        PocketApp.get().offline.enqueue("hl-del:$id", "DELETE", "api/highlights/$id")
    } catch (e: Exception) {
        runOnUiThread { Toast.makeText(applicationContext, "Delete failed: ${e.message}", Toast.LENGTH_SHORT).show() }
    }
    // Runs after every outcome, including the toast path, so the highlight leaves the local cache
    // even when the server delete failed.
    articleId?.let { aid ->
        PocketApp.get().offline.mutateHighlights(aid) { cached -> cached.filterNot { it.id == id } }
    }
}
