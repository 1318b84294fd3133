/*
 * Asks the pocket API to rescrape an article and returns any thrown exception as a failed Result.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.RescrapeRequest
import app.welmevo.pocket.data.api.RescrapeResponse

internal suspend fun rescrapeFullArticle(articleId: String): Result<RescrapeResponse> =
    runCatching { PocketApp.get().api.pocket.rescrape(articleId, RescrapeRequest()) }
