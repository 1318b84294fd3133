package app.welmevo.pocket.ink

import kotlinx.serialization.Serializable

/** An image placed on a layer. Every field has a default, as the lenient document parser needs. */
@Serializable
data class InkImage(
    val id: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val w: Float = 0f,
    val h: Float = 0f,
    val src: String = "",
)
