package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.ExportRequest

/** Fetch the exported HTML from the server, or null on failure. */
internal suspend fun fetchExportHtml(
    articleId: String,
    scope: String,
    preset: String,
    css: String,
): String? = runCatching {
    // Any exception thrown while fetching or reading the body yields null instead.
    PocketApp.get().api.pocket.exportArticle(
        articleId,
        ExportRequest(scope, preset, css),
    ).string()
}.getOrNull()
