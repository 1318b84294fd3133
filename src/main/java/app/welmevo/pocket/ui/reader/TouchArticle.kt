/*
 * Delegates straight to the offline store's touchArticle, loading or fetching no snapshot.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp

internal suspend fun touchArticle(app: PocketApp, articleId: String) {
    app.offline.touchArticle(articleId)
}
