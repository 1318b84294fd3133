package app.welmevo.pocket.ui.library

import android.widget.Toast

/** Shows a toast if creating the collection failed, then runs [onCreated] either way. */
suspend fun LibraryActivity.notifyCollectionCreated(ok: Boolean, onCreated: () -> Unit) {
    if (!ok) Toast.makeText(this, "Create failed", Toast.LENGTH_SHORT).show()
    // This runs even after a failure.
    onCreated()
}
