package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/** One spoken word of a speech chunk, timed in ms from the chunk's start. */
@Serializable
data class TtsWordMark(
    val text: String = "",
    val start: Long = 0,
    val end: Long = 0,
)
