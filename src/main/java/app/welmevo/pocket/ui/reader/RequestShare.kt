/*
 * Requests a share link for an article and returns null instead of throwing when the call fails.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.ShareRequest
import app.welmevo.pocket.data.api.ShareResponse

suspend fun requestShare(articleId: String, includeHighlights: Boolean): ShareResponse? = runCatching {
    PocketApp.get().api.pocket.shareArticle(articleId, ShareRequest(true, includeHighlights))
}.getOrNull()
