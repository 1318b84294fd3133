package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A page belonging to a notebook. `content` is optional raw JSON.
 */
@Serializable
data class NotePage(
    val id: String,
    val notebookId: String,
    val title: String = "Untitled",
    val kind: String = "text",
    val content: JsonElement? = null,
)
