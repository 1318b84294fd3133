/*
 * Asks the server to rescrape the article with existingId from new page HTML, returning a failed
 * Result instead of throwing.
 */
package app.welmevo.pocket.ui.browser

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.RescrapeRequest
import app.welmevo.pocket.data.api.RescrapeResponse

internal suspend fun rescrape(
    existingId: String,
    html: String,
): Result<RescrapeResponse> =
    runCatching {
        PocketApp.get().api.pocket.rescrape(existingId, RescrapeRequest(html = html))
    }
