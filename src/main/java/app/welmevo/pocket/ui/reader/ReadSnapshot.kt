package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp

/** Loads the cached snapshot without touching the article. */
internal suspend fun readSnapshot(app: PocketApp, articleId: String): String? {
    // Unlike cachedSnapshot, a hit here never calls touchArticle.
    app.offline.getSnapshot(articleId)?.let { return it }
    return null
}
