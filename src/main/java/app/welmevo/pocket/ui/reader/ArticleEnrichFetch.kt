package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.EmptyRequest

import okhttp3.ResponseBody

/**
 * Asks the backend to enrich the open article and returns the raw response,
 * or the failure.
 */
internal class ArticleEnrichFetch(private val articleId: String) {

    suspend fun fetch(): Result<ResponseBody> {
        // runCatching also captures CancellationException, so a cancelled call is returned as a
        // failure.
        return runCatching {
            PocketApp.get().api.pocket.enrich(articleId, EmptyRequest())
        }
    }
}
