/*
 * Decoded share state; missing JSON fields default to off, with null url and token.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ShareResponse(
    val enabled: Boolean = false,
    val url: String? = null,
    val token: String? = null,
    val shareHighlights: Boolean = false,
)
