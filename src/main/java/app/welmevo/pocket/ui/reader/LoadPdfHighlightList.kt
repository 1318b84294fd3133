/*
 * Returns an article's highlights from the server, refreshing the offline cache after each
 * successful fetch.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Highlight

/** Fetch highlights (offline-merged, cached, fallback to cache). */
internal suspend fun loadPdfHighlightList(articleId: String): List<Highlight> {
    val offline = PocketApp.get().offline
    // Only the fetch is guarded; errors thrown while merging or caching still reach the caller.
    val result =
        runCatching { PocketApp.get().api.pocket.listHighlights(articleId).highlights }
            .map { offline.withPendingHighlights(articleId, it) }
            .onSuccess { offline.cacheHighlights(articleId, it) }
    return result.getOrElse { offline.getHighlights(articleId) ?: emptyList() }
}
