package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

// Response envelope for create-notebook: the created notebook as an Article.
@Serializable
data class CreateNotebookResponse(
    val notebook: Article,
)
