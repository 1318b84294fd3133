package app.welmevo.pocket.ui.reader

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Load a PDF article: read its metadata, fetch the PDF file, then open the
 * bundled pdf.js viewer shell in the reader web view.
 */
internal suspend fun ReaderActivity.loadPdf(app: PocketApp, articleId: String) {
    // The PDF view hands speech no text.
    binding.readerTtsButton.visibility = View.GONE
    // A metadata failure is not fatal. getOrNull lets the PDF still open, just without the anchor,
    // URL or kind.
    val meta = withContext(Dispatchers.IO) { loadArticleMeta(app, articleId) }.getOrNull()
    // A non-numeric anchor is ignored and leaves pdfStartPage unchanged.
    meta?.readingAnchor?.toIntOrNull()?.let { pdfStartPage = it }
    if (meta != null) {
        articleUrl = meta.url
        articleKind = meta.kind
        updateOriginalButton()
    }

    // Set when the file came from the on-device copy rather than a download.
    var fromCache = false
    val file = withContext(Dispatchers.IO) {
        fetchPdfFile(app, articleId) { fromCache = true }
    }.onFailure {
        hideLoading()
        Toast.makeText(this, "Couldn't load PDF: ${it.message}", Toast.LENGTH_LONG).show()
        // onFailure is inline, so this return exits loadPdf itself. getOrThrow is reached only on
        // success.
        return
    }.getOrThrow()
    if (fromCache) Toast.makeText(this, "Offline — reading from this device", Toast.LENGTH_SHORT).show()
    pdfFile = file

    // If the article has no lead image yet, make one from the downloaded file.
    // Skipped for offline-cache opens.
    if (meta?.leadImageUrl.isNullOrBlank() && !fromCache) {
        // Runs on lifecycleScope so the viewer opens without waiting for it.
        lifecycleScope.launch(Dispatchers.IO) { generateLeadImage(articleId, file) }
    }

    // viewer.html is a small shell page, loaded with a fixed base URL.
    val html = assets.open("pdfjs/viewer.html").bufferedReader().use { it.readText() }
    binding.readerWebview.loadDataWithBaseURL("https://reader.example/", html, "text/html", "utf-8", null)
}
