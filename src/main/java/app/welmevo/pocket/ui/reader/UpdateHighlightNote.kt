package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchHighlightRequest
import java.io.IOException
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
    } catch (_: Exception) {}
    // The cached note changes whatever the call's outcome, even after a swallowed non-IO failure.
    // It is skipped when articleId is null.
    if (articleId != null) PocketApp.get().offline.mutateHighlights(articleId) { list -> list.map { if (it.id == id) it.copy(note = note) else it } }
}
