package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchArticleRequest
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * PATCH an article's notes; if offline the write is queued offline and
 * replayed on reconnect. Other errors are swallowed.
 */
internal suspend fun patchArticleNotes(articleId: String, markdown: String?) {
    // Only IOException is queued; server and parse errors are dropped silently.
    runCatching {
        PocketApp.get().api.pocket.patchArticle(articleId, PatchArticleRequest(notes = markdown))
    }.onFailure { e ->
        if (e is IOException) {
            // The key is per article, so all note edits to one article share it.
            PocketApp.get().offline.enqueue(
                key = "notes:$articleId",
                method = "PATCH",
                path = "api/articles/$articleId",
                body = Json.encodeToString(
                    PatchArticleRequest.serializer(),
                    PatchArticleRequest(notes = markdown),
                ),
            )
        }
    }
}
