package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.CreateCollectionRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates a new collection and reports the outcome on the main thread. */
internal suspend fun saveNewCollection(name: String, activity: LibraryActivity, onCreated: () -> Unit) {
    // Any exception from the request becomes ok = false, so onCreated's caller is still notified
    // on failure.
    val ok = runCatching {
        PocketApp.get().api.pocket.createCollection(CreateCollectionRequest(name))
    }.isSuccess
    withContext(Dispatchers.Main) { activity.notifyCollectionCreated(ok, onCreated) }
}
