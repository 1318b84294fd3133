package app.welmevo.pocket.ui.library

import android.widget.Toast

/** Confirms that the offline copies were removed and refreshes list badges. */
class ShowOfflineRemovedAction(
    private val activity: LibraryActivity,
) {
    /**
     * Shows a Toast and refreshes views, so call this on the main thread.
     */
    fun run() {
        Toast.makeText(activity, "Offline copies removed", Toast.LENGTH_SHORT).show()
        activity.refreshOfflineBadges()
    }
}
