/*
 * Serializable sharing toggle; highlights stay excluded unless includeHighlights is passed as
 * true.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ShareRequest(
    val enabled: Boolean,
    val includeHighlights: Boolean = false,
)
