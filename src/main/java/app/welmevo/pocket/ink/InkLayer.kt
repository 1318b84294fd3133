/*
 * Holds one serializable drawing layer that groups strokes, texts and images under shared
 * visibility and opacity.
 */
package app.welmevo.pocket.ink

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so InkLayer() gives an empty, visible, fully opaque layer with id
 * "base".
 */
@Serializable
data class InkLayer(
    val id: String = "base",
    val visible: Boolean = true,
    val opacity: Float = 1f,
    val strokes: List<InkStroke> = emptyList(),
    val texts: List<InkText> = emptyList(),
    val images: List<InkImage> = emptyList(),
)
