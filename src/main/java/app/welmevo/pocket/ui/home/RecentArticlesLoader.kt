package app.welmevo.pocket.ui.home

import app.welmevo.pocket.data.api.Article

/**
 * Loads the "recent articles" widget body: pulls recent articles by the widget's `count`
 * and `show` scope. Rendering is done by [ArticlesBinder].
 */
internal class RecentArticlesLoader(
    private val adapter: HomeAdapter,
    private val widget: HomeWidget,
) {
    /**
     * 12 and "books" are the fallbacks for the widget lookups. A null result is passed on
     * unchanged.
     */
    suspend operator fun invoke(): List<Article>? =
        adapter.data.recent(widget.int("count", 12), widget.str("show", "books"))
}
