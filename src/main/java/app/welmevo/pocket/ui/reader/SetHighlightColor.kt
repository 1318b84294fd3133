package app.welmevo.pocket.ui.reader

import android.widget.Toast
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchHighlightRequest
import kotlinx.serialization.json.Json
import java.io.IOException
import kotlinx.coroutines.CancellationException

/** Recolours an existing highlight and syncs server-side. An IOException
 *  queues the PATCH for replay; the cache stores the colour in lockstep. */
suspend fun ReaderActivity.setHighlightColor(id: String, color: String, articleId: String?) {
    // Only an IOException queues a replay; any other exception gets no retry and is reported.
    try { hlCall { PocketApp.get().api.pocket.patchHighlight(id, PatchHighlightRequest(color = color)) } }
    catch (e: IOException) {
        // Queued under a per-highlight key.
        PocketApp.get().offline.enqueue(
            "hl-color:$id", "PATCH", "api/highlights/$id",
            Json.encodeToString(PatchHighlightRequest.serializer(), PatchHighlightRequest(color = color)),
        )
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        runOnUiThread { Toast.makeText(applicationContext, "Colour change failed: ${e.message}", Toast.LENGTH_SHORT).show() }
        return
    }
    // Runs once the PATCH landed or is queued, so the cache keeps the server's colour after a
    // rejected one. A null articleId skips the cache update.
    articleId?.let { aid ->
        PocketApp.get().offline.mutateHighlights(aid) { cached ->
            cached.map { if (it.id == id) it.copy(color = color) else it }
        }
    }
}
