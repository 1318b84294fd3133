/*
 * Checks the server for a newer app version. When its version code beats the installed one, it
 * shows both version names and an indefinite snackbar whose action opens the APK download URL.
 */
package app.welmevo.pocket.ui.library

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import app.welmevo.pocket.PocketApp
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showLatestVersion(currentCode: Long, activity: LibraryActivity, info: PackageInfo) {
    val latest = withContext(Dispatchers.IO) {
        // Any failure becomes null, so the function returns silently.
        runCatching { PocketApp.get().api.pocket.appVersion() }.getOrNull()
    } ?: return
    // Equal codes count as up to date.
    if (latest.versionCode <= currentCode) return
    activity.binding.libraryVersion.text = "v${info.versionName} → v${latest.versionName}"
    Snackbar.make(activity.binding.root, "Update available: v${latest.versionName}",
        Snackbar.LENGTH_INDEFINITE)
        .setAction("Download") {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("${PocketApp.get().api.baseUrl.removeSuffix("/")}/api/pocket/apk")))
        }
        .show()
}
