/*
 * Wraps decoded lexicon entries; a missing entries key decodes to an empty list.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LexiconResponse(
    val entries: List<LexiconEntry> = emptyList(),
)
