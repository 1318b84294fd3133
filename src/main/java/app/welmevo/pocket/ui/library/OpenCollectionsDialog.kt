/*
 * Suspending entry point that hands off to the activity's collections dialog.
 */
package app.welmevo.pocket.ui.library

internal suspend fun openCollectionsDialog(activity: LibraryActivity) {
    activity.showCollectionsDialog()
}
