package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * A new highlight: the selected text with its surrounding context and colour, or for a PDF the
 * page and the rectangles it covers.
 */
@Serializable
data class CreateHighlightRequest(
    val text: String,
    val prefix: String? = null,
    val suffix: String? = null,
    val color: String? = null,
    val note: String? = null,
    val kind: String? = null,
    val page: Int? = null,
    val rects: List<HlRect>? = null,
)
