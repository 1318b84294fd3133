package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.AddCollectionItemRequest
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.PocketApi
import app.welmevo.pocket.data.api.PocketCollection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Adds the article to or removes it from the collection, and toasts on the main thread on failure.
suspend fun updateCollectionItem(
    checked: Boolean, api: PocketApi, collection: PocketCollection, article: Article,
    activity: LibraryActivity,
) {
    // An exception from either API call becomes a failed result instead of propagating; a success
    // value is discarded.
    val result = runCatching {
        if (checked) {
            api.addCollectionItem(collection.id, AddCollectionItemRequest(article.id))
        } else {
            api.removeCollectionItem(collection.id, article.id)
        }
    }
    if (result.isFailure) {
        // The caller may be on a background dispatcher, but a toast needs the main thread.
        withContext(Dispatchers.Main) {
            showUpdateFailedToast(activity)
        }
    }
}
