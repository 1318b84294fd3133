package app.welmevo.pocket.ink

import kotlinx.serialization.Serializable

/** An ink stroke. */
@Serializable
data class InkStroke(
    val id: String,
    val tool: String,
    val color: Int,
    val sizePx: Float,
    val points: List<InkPoint>,
    val thinning: Float = 0.5f,
    val smoothing: Float = 0.5f,
    val streamline: Float = 0.5f,
)
