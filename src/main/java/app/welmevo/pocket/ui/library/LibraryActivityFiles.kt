package app.welmevo.pocket.ui.library

import android.net.Uri
import android.provider.OpenableColumns
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.BookFiles
import app.welmevo.pocket.data.PdfCover
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.ui.reader.fetchSnapshot
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Keeps [article] on the device and pins it: a PDF's original file, any other kind the snapshot
 * that the reader shows, fetched from the reader's own URL so the reader finds this copy. Blocking
 * network and disk work, so the caller owns the dispatcher. Throws when the download fails,
 * leaving the article unpinned.
 */
internal suspend fun LibraryActivity.downloadForOffline(article: Article) {
    val app = PocketApp.get()
    if (article.kind == "pdf") {
        BookFiles.download(article.id, app.offline.fileTarget(article.id))
    } else {
        // ReaderActivity.snapshotUrl.
        val url = app.api.baseUrl + "api/articles/" + Uri.encode(article.id) + "/snapshot"
        val html = fetchSnapshot(url, app).getOrThrow() ?: throw IOException("No copy of this page has been saved yet")
        app.offline.cacheSnapshot(article.id, html)
    }
    app.offline.cacheArticle(article, pinned = true)
}

/** The name the picked document goes by, or null when its provider doesn't say. */
internal fun LibraryActivity.queryDisplayName(uri: Uri): String? = runCatching {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}.getOrNull()

/** Stage one picked URI, detect its document type, upload it, and (for
 *  PDFs) push a client-rendered cover. Throws on any failure so the
 *  caller can collect per-file errors; the staged copy is always
 *  deleted regardless. The caller owns the dispatcher. */
internal suspend fun LibraryActivity.uploadOne(uri: Uri, name: String) {
    val staged = BookFiles.stage(this, uri)
    try {
        // Magic bytes are checked before the file name.
        val head = BookFiles.head(staged)
        // The %PDF signature wins over the file name, then a .pdf extension, then the image
        // sniff. Anything unrecognised is sent as EPUB.
        val mime = when {
            head.size >= 4 && head.copyOfRange(0, 4).contentEquals("%PDF".toByteArray()) ->
                "application/pdf"
            name.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
            else -> detectImageMime(head) ?: "application/epub+zip"
        }
        val part = MultipartBody.Part.createFormData(
            "file", name, staged.asRequestBody(mime.toMediaTypeOrNull())
        )
        val resp = PocketApp.get().api.pocket.upload(part)
        val article = resp.article
        // The cover is pushed only when the server classifies the upload as a PDF, whatever
        // mime was sent.
        if (article.kind == "pdf") PdfCover.upload(article.id, staged)
    } finally {
        // Runs even when the upload or cover push throws, so staged copies never outlive the
        // attempt.
        staged.delete()
    }
}

/** JPEG/PNG/GIF/WEBP magic-byte sniff; null for anything else. */
private fun detectImageMime(b: ByteArray): String? = when {
    // Twelve bytes are required because the WEBP check reads offsets 8–11 ("RIFF" at 0–3,
    // "WEBP" at 8–11). This also guards the index reads in the earlier branches.
    b.size < 12 -> null
    b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
    b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte() -> "image/png"
    b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte() -> "image/gif"
    String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WEBP" -> "image/webp"
    else -> null
}
