/*
 * Serializable wrapper for an article list; `articles` has no default, so it is required.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ArticleListResponse(
    val articles: List<Article>,
)
