package app.welmevo.pocket.ui.reader

import android.net.Uri
import app.welmevo.pocket.PocketApp
import okhttp3.Request

/** A plain GET of the article URL; a 404 yields null, other failures an error. */
internal suspend fun fetchSnapshot(url: String, app: PocketApp): Result<String?> = runCatching {
    val req = Request.Builder().url(url).header("Accept", "text/html").build()
    app.api.okhttp.newCall(req).execute().use { resp ->
        when {
            // A 404 succeeds with null, so callers can tell a missing article from an HTTP error.
            resp.code == 404 -> null
            !resp.isSuccessful -> error("HTTP ${resp.code}")
            else -> resp.body?.string() ?: error("Empty body")
        }
    }
}

/** Where the server keeps the reader's copy of an article. */
internal fun snapshotUrl(app: PocketApp, articleId: String): String =
    app.api.baseUrl + "api/articles/" + Uri.encode(articleId) + "/snapshot"
