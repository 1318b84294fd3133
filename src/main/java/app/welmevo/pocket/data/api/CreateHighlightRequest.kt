package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * A new highlight: the selected text with its surrounding context and colour, or for a PDF the
 * page and the rectangles it covers. [id] is the app's own id for it, so that a create queued
 * offline and sent later keeps the id the edits queued after it name.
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
    val id: String? = null,
)
