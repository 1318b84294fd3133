package app.welmevo.pocket.ink

import kotlinx.serialization.Serializable

/** A text box on a layer. Every field has a default, as the lenient document parser needs. */
@Serializable
data class InkText(
    val id: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val text: String = "",
    val color: Int = 0xFF000000.toInt(),
    val sizePx: Float = 16f,
)
