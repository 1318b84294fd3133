package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchHighlightRequest
import kotlinx.serialization.json.Json
import java.io.IOException
import kotlinx.coroutines.CancellationException

/** Patches a highlight's offsets/quote and keeps the offline cache in sync. */
suspend fun ReaderActivity.updateHighlightRange(
    id: String,
    req: PatchHighlightRequest,
    articleId: String?,
    text: String,
    prefix: String,
    suffix: String,
) {
    // A queued PATCH counts as sent; a rejected one leaves the cache as the server has it.
    try { hlCall { PocketApp.get().api.pocket.patchHighlight(id, req) } }
    catch (io: IOException) {
        // Queue the PATCH for replay under a per-highlight key.
        PocketApp.get().offline.enqueue(
            "hl-range:$id", "PATCH", "api/highlights/$id",
            Json.encodeToString(PatchHighlightRequest.serializer(), req),
        )
    }
    catch (e: Exception) {
        if (e is CancellationException) throw e
        traceNative("hl range FAILED ${id.take(8)}: ${e.message}")
        return
    }
    // Only text, prefix and suffix change in the cached entry; nothing from req is copied in. Runs
    // after success or queued replay. A null articleId skips it.
    articleId?.let { aid ->
        PocketApp.get().offline.mutateHighlights(aid) { cached ->
            cached.map { if (it.id == id) it.copy(text = text, prefix = prefix, suffix = suffix) else it }
        }
    }
}
