package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.BookFiles
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.ui.reader.fetchSnapshot
import app.welmevo.pocket.ui.reader.snapshotUrl
import java.io.IOException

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
        val html = fetchSnapshot(snapshotUrl(app, article.id), app).getOrThrow() ?: throw IOException("No copy of this page has been saved yet")
        app.offline.cacheSnapshot(article.id, html)
    }
    app.offline.cacheArticle(article, pinned = true)
}
