/*
 * Serializable record where text must be present, while voice and rate default to null when
 * absent.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TtsRequest(
    val text: String,
    val voice: String? = null,
    val rate: String? = null,
)
