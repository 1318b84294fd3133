/*
 * Queries the article list through the app's API client, returning any thrown exception as a
 * failed Result instead of propagating it.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.ArticleListResponse

suspend fun fetchArticleList(
    archived: Int?,
    favorites: Int?,
    q: String,
): Result<ArticleListResponse> = runCatching {
    PocketApp.get().api.pocket.list(
        archived = archived,
        favorites = favorites,
        q = q,
    )
}
