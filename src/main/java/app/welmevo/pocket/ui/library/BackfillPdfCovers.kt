package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.BookFiles
import app.welmevo.pocket.data.PdfCover
import app.welmevo.pocket.data.api.Article
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The largest PDF fetched only to draw its cover. */
internal const val COVER_DOWNLOAD_MAX = 25L * 1024 * 1024

/** Uploads a PDF cover for each article in [todo], marking its id in [coverAttempted].
     *  Uses the offline copy when there is one; otherwise, if [canDownload] and the file is
     *  at most [COVER_DOWNLOAD_MAX], a temporary download that is deleted afterwards. */
    suspend fun LibraryActivity.backfillPdfCovers(todo: List<Article>, canDownload: Boolean) {
        var changed = 0
        for (article in todo) {
            // The id is marked before trying, so it stays marked even when nothing is uploaded.
            coverAttempted.add(article.id)
            val uploaded = withContext(Dispatchers.IO) {
                val offline = PocketApp.get().offline.fileOf(article.id)
                if (offline != null) {
                    PdfCover.upload(article.id, offline)
                } else if (canDownload && (article.fileSize ?: 0L) <= COVER_DOWNLOAD_MAX) {
                    val tmp = File(cacheDir, "cover-${article.id}.pdf")
                    try {
                        // A failed download gives false instead of throwing, and finally removes
                        // the temporary file either way.
                        if (runCatching { BookFiles.download(article.id, tmp) }.isSuccess) {
                            PdfCover.upload(article.id, tmp)
                        } else false
                    } finally { tmp.delete() }
                } else false
            }
            if (uploaded) changed++
        }
        // Refresh once, and only when at least one cover was uploaded.
        if (changed > 0) {
            libraryChanged()
            refresh()
        }
    }
