/*
 * Decodes a highlights payload; with no default, decoding fails when the highlights key is
 * missing.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HighlightsResponse(
    val highlights: List<Highlight>,
)
