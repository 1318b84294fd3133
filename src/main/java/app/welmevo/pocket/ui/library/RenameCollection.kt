/*
 * Patches the collection's name through the API, then reopens the collections dialog on the main
 * thread.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.CreateCollectionRequest
import app.welmevo.pocket.data.api.PocketCollection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renames a collection and reopens the collections dialog. */
internal suspend fun renameCollection(collection: PocketCollection, name: String, activity: LibraryActivity) {
    // The result is discarded, so the dialog reopens whether or not the rename succeeded.
    runCatching {
        PocketApp.get().api.pocket.patchCollection(collection.id, CreateCollectionRequest(name))
    }
    withContext(Dispatchers.Main) { activity.showCollectionsDialog() }
}
