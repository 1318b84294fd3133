package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

// Request body for creating a notebook; `title` falls back to "Untitled note".
@Serializable
data class CreateNotebookRequest(
    val title: String = "Untitled note",
)
