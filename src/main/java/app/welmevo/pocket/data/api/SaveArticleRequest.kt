/*
 * Serializable payload with a required url, plus optional html and title that default to null.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaveArticleRequest(
    val url: String,
    val html: String? = null,
    val title: String? = null
)
