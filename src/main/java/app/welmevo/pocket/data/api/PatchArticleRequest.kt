/*
 * Serializable request body whose fields are all nullable and default to null, so a caller sets
 * only the values it supplies.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PatchArticleRequest(
    val toggle: String? = null,
    val title: String? = null,
    val notes: String? = null,
    val readingProgress: Double? = null,
    val readingAnchor: String? = null,
    val progressAt: String? = null,
    val leadImageUrl: String? = null,
)
