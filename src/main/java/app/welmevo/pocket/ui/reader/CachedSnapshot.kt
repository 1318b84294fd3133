package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp

/** Loads a cached snapshot and touches the article when one exists. */
internal suspend fun cachedSnapshot(app: PocketApp, articleId: String): String? {
    val snapshot = app.offline.getSnapshot(articleId)
    // A miss leaves the article untouched; only a hit counts as use.
    if (snapshot != null) app.offline.touchArticle(articleId)
    return snapshot
}
