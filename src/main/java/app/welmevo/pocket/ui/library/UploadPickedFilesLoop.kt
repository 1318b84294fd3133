package app.welmevo.pocket.ui.library

import android.net.Uri
import android.widget.Toast
import app.welmevo.pocket.ui.share.queryDisplayName
import app.welmevo.pocket.ui.share.uploadOne
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads each picked file in turn off the main thread and refreshes the library after every
 * success. Failures are collected as "name: message" and the whole batch is reported in one
 * summary toast at the end.
 */
internal suspend fun LibraryActivity.uploadPickedFilesLoop(uris: List<Uri>, total: Int) {
    val failed = ArrayList<String>()
    uris.forEachIndexed { i, uri ->
        val name = withContext(Dispatchers.IO) { queryDisplayName(uri) } ?: "upload"
        // No progress toast for the first file or for a single-file batch; the first one appears
        // as file two begins.
        if (total > 1 && i > 0) {
            Toast.makeText(this, "Uploading ${i + 1} of $total…",
                Toast.LENGTH_SHORT).show()
        }
        try {
            withContext(Dispatchers.IO) { uploadOne(uri, name) }
            // The library refreshes after each success, so earlier files show up while later ones
            // are still uploading.
            libraryChanged()
            refresh()
        } catch (e: Exception) {
            // A failure is recorded and the loop goes on to the next file.
            failed += "$name: ${e.message}"
        }
    }
    // One summary toast for the whole batch.
    val msg = when {
        failed.isEmpty() && total == 1 -> "Saved to your library."
        failed.isEmpty() -> "Saved $total files to your library."
        // Drops the "name: " prefix added on failure, since a single-file batch needs no file
        // name.
        total == 1 -> "Upload failed: ${failed[0].substringAfter(": ")}"
        else -> "Saved ${total - failed.size} of $total. Failed:\n" + failed.joinToString("\n")
    }
    Toast.makeText(
        this, msg,
        if (failed.isEmpty()) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
    ).show()
}
