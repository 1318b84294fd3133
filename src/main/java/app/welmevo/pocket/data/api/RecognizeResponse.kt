/*
 * Serializable response that carries the recognized text as one string.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * When the payload has no "text" key, decoding yields an empty string.
 */
@Serializable
data class RecognizeResponse(val text: String = "")
