package app.welmevo.pocket.ui.browser

import android.widget.Toast
import app.welmevo.pocket.R
import app.welmevo.pocket.data.offline.ArticleTouch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BrowserActivity.savePageNowBody(url: String, html: String?, title: String?) {
    // Already in the library? Re-scrape the rendered HTML instead of re-saving.
    val existing = withContext(Dispatchers.IO) { resolveExistingId(url) }
    if (existing != null) {
        if (!html.isNullOrBlank()) {
            val rescrape = withContext(Dispatchers.IO) { rescrape(existing, html) }
            // If the rescrape fails, execution falls through to the HTML and URL saves below
            // rather than returning.
            rescrape.getOrNull()?.let { resp ->
                rememberSaved(url, existing, null)
                Toast.makeText(
                    this,
                    if (resp.improved) "Article updated with the full page content"
                    else "Already have this version — article unchanged",
                    Toast.LENGTH_SHORT,
                ).show()
                onSaved()
                return
            }
        } else {
            // With no rendered HTML there is nothing to rescrape, so the existing article is
            // reported as saved and no further save is attempted.
            rememberSaved(url, existing, null)
            Toast.makeText(this, "Already saved", Toast.LENGTH_SHORT).show()
            onSaved()
            return
        }
    }

    // Try saving the captured rendered HTML first.
    (if (!html.isNullOrBlank()) {
        withContext(Dispatchers.IO) { saveHtml(url, html, title) }
    } else null)?.let { result ->
        result.onSuccess { r ->
            // Without an article an earlier page's id is cleared, so onSaved looks the URL up.
            rememberSaved(url, r.article?.id, r.article?.kind)
            ArticleTouch.touchUrl(url, saved = true)
            onSaved()
            // This return exits savePageNowBody from inside the inline lambda, so a successful
            // HTML save skips the URL fallback.
            return
        }
    }

    // No captured HTML, or saving it failed — fall back to saving by URL.
    val byUrl = withContext(Dispatchers.IO) { saveUrl(url) }
    byUrl.onSuccess { r ->
        rememberSaved(url, r.article?.id, r.article?.kind)
        ArticleTouch.touchUrl(url, saved = true)
        onSaved()
    }.onFailure { e ->
        readerAfterSave = false
        setSaveState(BrowserActivity.SaveState.ERROR, getString(R.string.browser_save_failed, e.extractApiErrorMessage()))
    }
}
