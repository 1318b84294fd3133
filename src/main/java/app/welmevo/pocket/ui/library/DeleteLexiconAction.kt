package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import java.io.IOException

/** Delete a lexicon entry. A transport error enqueues the DELETE for
 *  later; in every case the row is dropped from the cached lexicon list. */
class DeleteLexiconAction(
    private val id: String,
    private val activity: LibraryActivity,
) {
    suspend fun run() {
        try {
            // Only an IOException queues a retry; other exceptions are not queued.
            PocketApp.get().api.pocket.deleteLexicon(id)
        } catch (e: IOException) {
            // Offline-capable delete: queue it and drop the row from
            // the cached list so the user sees the removal right away.
            PocketApp.get().offline.enqueue(
                "lexicon-del:$id",
                "DELETE",
                "api/pocket/lexicon/$id",
            )
            // The early return keeps the removal below from running a second time for a queued
            // delete.
            activity.removeFromCachedLexicon(id)
            return
        } catch (_: Exception) {
            // ignored — the row is still dropped from the cached list below.
        }
        activity.removeFromCachedLexicon(id)
    }
}
