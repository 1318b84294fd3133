/*
 * Fetches a share URL on the IO dispatcher, then hands it, escaped, to the page's showShareUrl
 * function.
 */
package app.welmevo.pocket.ui.reader

import android.webkit.WebView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareArticleAndShow(activity: ReaderActivity, wv: WebView, articleId: String, includeHighlights: Boolean) {
    val url = withContext(Dispatchers.IO) { requestShare(articleId, includeHighlights) }?.url
    // Reached both when the request failed and when the response carried no URL.
    if (url == null) { Toast.makeText(activity, "Share failed", Toast.LENGTH_SHORT).show(); return }
    wv.evaluateJavascript("showShareUrl('" + activity.esc(url) + "');", null)
}
