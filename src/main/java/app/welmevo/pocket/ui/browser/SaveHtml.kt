/*
 * Saves an article from its URL, rendered HTML and optional title, returning the server response
 * as a Result.
 */
package app.welmevo.pocket.ui.browser

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.data.api.SaveArticleResponse

internal suspend fun saveHtml(
    url: String,
    html: String,
    title: String?,
): Result<SaveArticleResponse> =
    runCatching {
        // Thrown exceptions become a failed Result instead of propagating.
        PocketApp.get().api.pocket.save(
            SaveArticleRequest(
                url = url,
                html = html,
                title = title,
            ),
        )
    }
