package app.welmevo.pocket.ui.browser

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.data.api.SaveArticleResponse

/**
 * Saves the article by URL only, without any HTML.
 */
internal suspend fun saveUrl(url: String): Result<SaveArticleResponse> =
    runCatching {
        // Omitted html and title take SaveArticleRequest defaults; exceptions become a failed
        // Result.
        PocketApp.get().api.pocket.save(SaveArticleRequest(url = url))
    }
