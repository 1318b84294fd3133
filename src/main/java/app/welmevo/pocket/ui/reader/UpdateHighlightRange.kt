package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchHighlightRequest
import kotlinx.serialization.json.Json
import java.io.IOException

/** Patches a highlight's offsets/quote and keeps the offline cache in sync. */
suspend fun ReaderActivity.updateHighlightRange(
    id: String,
    req: PatchHighlightRequest,
    articleId: String?,
    text: String,
    prefix: String,
    suffix: String,
) {
    // Absorb both failure kinds so the local cache update below still runs.
    try { hlCall { PocketApp.get().api.pocket.patchHighlight(id, req) } }
    catch (io: IOException) {
        // Queue the PATCH for replay under a per-highlight key.
        PocketApp.get().offline.enqueue(
            "hl-range:$id", "PATCH", "api/highlights/$id",
            Json.encodeToString(PatchHighlightRequest.serializer(), req),
        )
    }
    catch (e: Exception) { traceNative("hl range FAILED ${id.take(8)}: ${e.message}") }
    // Only text, prefix and suffix change in the cached entry; nothing from req is copied in. Runs
    // after success, queued replay or logged failure alike. A null articleId skips it.
    articleId?.let { aid ->
        PocketApp.get().offline.mutateHighlights(aid) { cached ->
            cached.map { if (it.id == id) it.copy(text = text, prefix = prefix, suffix = suffix) else it }
        }
    }
}
