/*
 * Serializable voice option; key and label are required, while name and lang default to null.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TtsVoice(
    val key: String,
    val label: String,
    val name: String? = null,
    val lang: String? = null,
)
