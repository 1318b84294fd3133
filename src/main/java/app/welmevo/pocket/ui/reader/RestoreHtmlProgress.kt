/*
 * Fetches an article's saved reading position, caching a fresh copy or falling back to the offline
 * one, then applies it on the UI thread.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp

internal suspend fun ReaderActivity.restoreHtmlProgress(articleId: String) {
    val offline = PocketApp.get().offline
    // Fall back to the offline copy only when the fetch itself failed.
    val article = runCatching { PocketApp.get().api.pocket.get(articleId).article }
        .onSuccess { offline.cacheArticle(it, System.currentTimeMillis()) }
        .getOrElse { offline.getArticle(articleId)?.article } ?: return
    val p = article.readingProgress
    val anchor = article.readingAnchor
    // Progress near either end, such as 0.01 or 0.99, is skipped unless an anchor exists, and an
    // anchor alone is enough.
    if (p != null && p > 0.02 && p < 0.98 || !anchor.isNullOrBlank()) runOnUiThread {
        htmlRestoreProgress = p
        htmlRestoreAnchor = anchor
        applyHtmlProgressIfLoaded()
    }
}
