package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp

/** Stores a fetched snapshot when auto-caching is on or the article is pinned, and touches either way. */
internal suspend fun storeSnapshot(app: PocketApp, articleId: String, html: String) {
    val offline = app.offline
    if (offline.autoCache || offline.isPinned(articleId)) offline.cacheSnapshot(articleId, html)
    // Runs even when nothing was cached, so every fetch counts as a touch.
    offline.touchArticle(articleId)
}
