/*
 * Flips an article's offline state: pinned articles are removed from the device and others are
 * downloaded. A toast then reports the outcome and the badges refresh on the main thread.
 */
package app.welmevo.pocket.ui.library

import android.widget.Toast
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.offline.OfflineStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun togglePin(
    offline: OfflineStore, article: Article, activity: LibraryActivity
) {
    if (offline.isPinned(article.id)) {
        offline.removeArticle(article.id)
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Removed from device", Toast.LENGTH_SHORT).show()
            activity.refreshOfflineBadges()
        }
    } else {
        // A thrown download error becomes a false result and a "Download failed" toast instead of
        // propagating.
        val ok = runCatching { activity.downloadForOffline(article) }.isSuccess
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, if (ok) "Saved for offline" else "Download failed",
                Toast.LENGTH_SHORT).show()
            activity.refreshOfflineBadges()
        }
    }
}
