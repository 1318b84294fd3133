package app.welmevo.pocket.ui.browser

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PageCacheRequest

/**
 * Sends the rendered page HTML to the server's page cache. Any failure
 * is swallowed.
 */
internal suspend fun feedPageCache(url: String, html: String) {
    // runCatching also traps CancellationException, so cancellation during the request ends
    // silently here.
    runCatching {
        PocketApp.get().api.pocket.feedPageCache(
            PageCacheRequest(url = url, html = html),
        )
    }
}
