/*
 * Serializable lookup payload where text and mode are required, while context and targetLang
 * default to null.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LookupRequest(
    val text: String,
    val context: String? = null,
    val mode: String,
    val targetLang: String? = null,
)
