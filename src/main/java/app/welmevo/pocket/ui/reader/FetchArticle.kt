package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Article

/** Fetches an article, preferring a fresh server copy (which is cached) and
 *  falling back to the offline cache. Null only when neither is available. */
suspend fun fetchArticle(articleId: String): Article? {
    val offline = PocketApp.get().offline
    // Any exception, not only I/O, becomes null here and falls back to the cached copy.
    val fresh = runCatching { PocketApp.get().api.pocket.get(articleId).article }.getOrNull()
    if (fresh != null) { offline.cacheArticle(fresh); return fresh }
    return offline.getArticle(articleId)?.article
}
