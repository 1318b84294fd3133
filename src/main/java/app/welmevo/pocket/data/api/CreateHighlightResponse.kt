package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/** The reply of highlight creation, patch and image upload. */
@Serializable
data class CreateHighlightResponse(
    val highlight: Highlight,
)
