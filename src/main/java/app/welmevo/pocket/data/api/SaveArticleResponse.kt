/*
 * Decoded reply to saving an article; extractSource defaults to null when absent.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaveArticleResponse(
    val article: Article,
    val extractSource: String? = null,
)
