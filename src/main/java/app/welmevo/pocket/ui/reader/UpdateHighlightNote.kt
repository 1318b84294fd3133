package app.welmevo.pocket.ui.reader

import android.widget.Toast
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchHighlightRequest
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

suspend fun updateHighlightNote(activity: ReaderActivity, id: String, note: String, articleId: String?) {
    try { activity.hlCall { PocketApp.get().api.pocket.patchHighlight(id, PatchHighlightRequest(note = note)) } }
    catch (e: IOException) {
        // No connection: queue the change to be sent later.
        PocketApp.get().offline.enqueue(
            "hl-note:" + id, "PATCH", "api/highlights/" + id,
            Json.encodeToString(
                PatchHighlightRequest.serializer(),
                PatchHighlightRequest(note = note)),
        )
    } catch (e: Exception) {
        // Rejected: reported, and the cached note stays as the server has it.
        if (e is CancellationException) throw e
        activity.runOnUiThread { Toast.makeText(activity, "Couldn't save the note: ${e.message}", Toast.LENGTH_SHORT).show() }
        return
    }
    // The cached note changes once the server has it or the change is queued. It is skipped when
    // articleId is null.
    if (articleId != null) PocketApp.get().offline.mutateHighlights(articleId) { list -> list.map { if (it.id == id) it.copy(note = note) else it } }
}
