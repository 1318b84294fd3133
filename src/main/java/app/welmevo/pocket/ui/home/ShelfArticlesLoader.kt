package app.welmevo.pocket.ui.home

import app.welmevo.pocket.data.api.Article

/**
 * Loads the "shelf of articles" widget body: pulls articles per the widget's `source`
 * and `count`. Rendering is done by [ArticlesBinder].
 */
internal class ShelfArticlesLoader(
    private val adapter: HomeAdapter,
    private val widget: HomeWidget,
) {
    /**
     * Unlike recent(), source comes before count here. Ten is the fallback count, and null is
     * passed on.
     */
    suspend operator fun invoke(): List<Article>? =
        adapter.data.shelf(widget.str("source", "favorites"), widget.int("count", 10))
}
