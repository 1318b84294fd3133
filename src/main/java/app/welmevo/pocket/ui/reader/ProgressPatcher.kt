package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchArticleRequest

import java.io.IOException

import kotlinx.serialization.json.Json

/**
 * Reports reading progress: updates the local offline copy, then sends the
 * patch to the API, queueing it for later when the network call fails.
 */
internal class ProgressPatcher(
    private val id: String,
    private val progress: Double,
    private val anchor: String,
    private val progressAt: String,
) {

    suspend fun push() {
        val pocket = PocketApp.get()
        // A failing local update is swallowed so the server patch is still attempted.
        runCatching { pocket.offline.applyProgress(id, progress, anchor) }

        val body = PatchArticleRequest(
            readingProgress = progress,
            readingAnchor = anchor,
            progressAt = progressAt,
        )
        try {
            pocket.api.pocket.patchArticle(id, body)
        } catch (e: IOException) {
            pocket.offline.enqueue(
                key = "progress:$id",
                method = "PATCH",
                path = "api/articles/$id",
                body = Json.encodeToString(PatchArticleRequest.serializer(), body),
            )
        } catch (e: Exception) {
            // other failures are ignored — progress sync is best-effort
        }
    }
}
