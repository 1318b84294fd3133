/*
 * Stores the article list under the activity's current filter key, then caches each article
 * individually.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.offline.OfflineStore

fun cacheArticles(offline: OfflineStore, activity: LibraryActivity, articles: List<Article>) {
    offline.cacheIndex(activity.filterKey(), articles)
    articles.forEach { offline.cacheArticle(it) }
}
