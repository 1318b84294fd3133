package app.welmevo.pocket.ui.browser

import app.welmevo.pocket.data.offline.ArticleTouch

/** Id of the library article for `url` if previously saved, else null. */
internal fun resolveExistingId(url: String): String? = ArticleTouch.resolveIdBlocking(url)
