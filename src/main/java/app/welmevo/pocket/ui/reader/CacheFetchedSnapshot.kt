package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import okhttp3.Request

/**
 * Fetches the article again and caches the result if it differs from what was already cached.
 * Any failure is ignored.
 */
internal suspend fun cacheFetchedSnapshot(url: String, app: PocketApp, cachedFirst: String?, articleId: String) {
    val fresh = runCatching {
        val req = Request.Builder().url(url).header("Accept", "text/html").build()
        // Non-2xx responses and a missing body give null, so nothing is cached.
        app.api.okhttp.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }.getOrNull()
    // Skips the write when the fetched HTML equals the cached copy.
    if (fresh != null && fresh != cachedFirst) app.offline.cacheSnapshot(articleId, fresh)
}
