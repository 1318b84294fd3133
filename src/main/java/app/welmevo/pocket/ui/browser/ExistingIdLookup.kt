package app.welmevo.pocket.ui.browser

import app.welmevo.pocket.data.offline.ArticleTouch

/**
 * Given a URL, looks up the id of an already stored article for it.
 */
private suspend fun lookupExistingId(url: String): String? =
    ArticleTouch.resolveIdBlocking(url)
