/*
 * Serializable speech result holding audio text plus word marks, which default empty when absent.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TtsResponse(
    val audio: String,
    val words: List<TtsWordMark> = emptyList(),
)
