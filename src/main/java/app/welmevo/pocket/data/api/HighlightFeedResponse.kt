/*
 * Decodes a highlight feed payload, where a missing highlights key gives an empty list.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HighlightFeedResponse(
    val highlights: List<FeedHighlight> = emptyList(),
)
