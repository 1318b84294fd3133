package app.welmevo.pocket.ui.library

import android.widget.Toast

/** After a collection is deleted: tells the user, lets other views drop it, and reopens the list. */
class CollectionDeletedUpdate(private val activity: LibraryActivity) {
    /** Touches views, so call it on the main thread. */
    suspend fun run() {
        Toast.makeText(activity, "Collection deleted", Toast.LENGTH_SHORT).show()
        activity.libraryChanged()
        activity.showCollectionsDialog()
    }
}
