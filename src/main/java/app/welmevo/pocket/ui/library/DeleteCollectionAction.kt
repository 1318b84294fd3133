/*
 * Deletes a collection on the server, then updates the library screen on the main thread.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PocketCollection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteCollectionAction(
    private val collection: PocketCollection,
    private val activity: LibraryActivity,
) {
    suspend fun run() {
        runCatching {
            PocketApp.get().api.pocket.deleteCollection(collection.id)
        }
        // Reached even if the delete threw, because runCatching discards the exception.
        withContext(Dispatchers.Main) {
            CollectionDeletedUpdate(activity).run()
        }
    }
}
