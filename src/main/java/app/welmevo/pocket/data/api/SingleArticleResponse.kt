/*
 * Wraps one Article under key "article"; decoding fails when it is absent, since there is no
 * default.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SingleArticleResponse(
    val article: Article,
)
