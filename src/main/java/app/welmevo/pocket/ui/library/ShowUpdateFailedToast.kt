/*
 * Shows a short "Update failed" toast; updateCollectionItem calls it on Dispatchers.Main.
 */
package app.welmevo.pocket.ui.library

import android.widget.Toast

internal fun showUpdateFailedToast(activity: LibraryActivity) {
    Toast.makeText(activity, "Update failed", Toast.LENGTH_SHORT).show()
}
