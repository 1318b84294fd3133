package app.welmevo.pocket.ui.reader

import android.widget.Toast
import app.welmevo.pocket.PocketApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the article's original URL (from the server, falling back to the
 * on-device copy), records it and opens the page. Shows a message when the
 * item has no web page or the lookup fails.
 */
internal class OriginalPageOpener(
    private val articleId: String,
    private val activity: ReaderActivity,
) {

    suspend fun open() {
        val got = withContext(Dispatchers.IO) {
            runCatching { PocketApp.get().api.pocket.get(articleId).article }
                .recoverCatching {
                    // If there is no offline copy either, the server error is rethrown, so the
                    // failure message reports that rather than the local miss.
                    PocketApp.get().offline.getArticle(articleId)?.article
                        ?: throw it
                }
        }
        got.onSuccess { a ->
            activity.articleUrl = a.url
            activity.updateOriginalButton()
            // Only URLs starting with "http" (which covers https) are opened. The URL is still
            // recorded and the button refreshed before this check.
            if (a.url.startsWith("http")) activity.openOriginalPage()
            else Toast.makeText(
                activity, "No original web page for this item.",
                Toast.LENGTH_SHORT,
            ).show()
        }.onFailure { e ->
            Toast.makeText(
                activity, "Couldn't look up the original page: ${e.message}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
