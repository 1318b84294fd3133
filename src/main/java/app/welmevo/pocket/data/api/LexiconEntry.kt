/*
 * Serializable record pairing a looked-up term and its mode with an optional target language,
 * context and a LookupResponse result.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LexiconEntry(
    val id: String,
    val term: String,
    val mode: String,
    val targetLang: String? = null,
    val context: String? = null,
    val data: LookupResponse = LookupResponse(),
)
