/*
 * Fetches article counts and, on the main thread, formats them into the header label.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the inbox / archived / favorite counts into the library header. */
internal suspend fun loadArticleStats(activity: LibraryActivity) {
    // A failed or null result returns early, leaving the label unchanged.
    val s = runCatching { PocketApp.get().api.pocket.articleStats() }.getOrNull() ?: return
    withContext(Dispatchers.Main) {
        activity.header.libraryCount.text =
            "${s.inbox} inbox \u00b7 ${s.archived} archived \u00b7 ${s.favorites} \u2605"
    }
}
