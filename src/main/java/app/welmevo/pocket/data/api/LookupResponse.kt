/*
 * Carries one lookup result decoded by kotlinx.serialization, every field optional.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads omit any key; missing senses decode as an empty list, not null.
 */
@Serializable
data class LookupResponse(
    val mode: String? = null,
    val headword: String? = null,
    val pronunciation: String? = null,
    val partOfSpeech: String? = null,
    val senses: List<String> = emptyList(),
    val example: String? = null,
    val translation: String? = null,
    val literal: String? = null,
    val sourceLang: String? = null,
    val note: String? = null,
)
