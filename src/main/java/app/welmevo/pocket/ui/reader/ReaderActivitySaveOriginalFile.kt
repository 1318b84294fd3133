package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.BookFiles
import java.io.File

/** Copy the original document to the Downloads folder so it shows up in a file manager. */
internal fun ReaderActivity.saveOriginalToDownloads(name: String, type: String, src: File) {
        writeToDownloads(name, type, src)
}

/** Resolve/acquire the original file (local PDF, offline copy, or download).
 *  -> Result(name, type, file). */
internal fun ReaderActivity.resolveOriginalFile(app: PocketApp, articleId: String): Result<Triple<String, String, File>> = runCatching {
            // Only the download branch sets this, so a loaded PDF or an offline copy always takes
            // the kind-derived type.
            var type: String? = null
            // Preference order is the open PDF, then the offline copy, then a fresh download into
            // the cache.
            val local = pdfFile
                ?: app.offline.fileOf(articleId)
                ?: File(cacheDir, "original-$articleId").also { type = BookFiles.download(articleId, it) }
            // Fall back to a type derived from the article kind when the download didn't report one.
            val mime = type ?: if (articleKind == "pdf") "application/pdf" else "application/octet-stream"
            // A download failure ends up as a failed Result instead of a thrown exception.
            Triple(originalFileName(mime), mime, local)
}
