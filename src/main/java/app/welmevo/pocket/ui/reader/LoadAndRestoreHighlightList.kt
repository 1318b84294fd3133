package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Highlight

/** Fetch highlights merged with pending offline ones and cache them; on failure fall back to the cache. */
internal suspend fun loadAndRestoreHighlightList(articleId: String): List<Highlight> {
    val offline = PocketApp.get().offline
    // Only the fetch is guarded; map and onSuccess exceptions propagate. The cache is rewritten
    // only on success.
    val result =
        runCatching { PocketApp.get().api.pocket.listHighlights(articleId).highlights }
            .map { offline.withPendingHighlights(articleId, it) }
            .onSuccess { offline.cacheHighlights(articleId, it) }
    return result.getOrElse { offline.getHighlights(articleId) ?: emptyList() }
}
