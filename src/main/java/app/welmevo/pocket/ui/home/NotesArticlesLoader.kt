package app.welmevo.pocket.ui.home

import app.welmevo.pocket.data.api.Article

/**
 * Loads the "notes" widget body by the widget's `count`. Rendering is done by
 * [ArticlesBinder].
 */
internal class NotesArticlesLoader(
    private val adapter: HomeAdapter,
    private val widget: HomeWidget,
) {
    /**
     * Six is the fallback count. A null result is returned as is.
     */
    suspend operator fun invoke(): List<Article>? =
        adapter.data.notes(widget.int("count", 6))
}
