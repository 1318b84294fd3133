/*
 * Serializable note-page update carrying an optional title and arbitrary JSON content, both
 * defaulting to null.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PatchNotePageRequest(
    val title: String? = null,
    val content: JsonElement? = null,
)
