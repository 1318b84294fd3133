package app.welmevo.pocket.ui.home

import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.ui.theme.PocketTheme

/**
 * Resolves the article-bearing widget shapes (recent, shelf of articles, notes) — loads the
 * data, swaps to the appropriate empty/error message, or hands off to
 * [HomeAdapter.Holder.showArticles] for the actual rendering.
 */
internal class ArticlesBinder(
    private val holder: HomeAdapter.Holder,
    private val widget: HomeWidget,
    private val theme: PocketTheme?,
) {
    suspend fun bind(load: suspend () -> List<Article>?) {
        // Null means the load failed, which differs from an empty list. It shows fixed error text
        // and skips rendering.
        val articles = load() ?: run {
            holder.message("Couldn’t reach your library.")
            return
        }
        if (articles.isEmpty()) {
            // An empty list gets widget-specific text rather than an empty body.
            holder.message(holder.emptyTextFor(widget))
        } else {
            holder.showArticles(widget, theme, articles)
        }
    }
}
