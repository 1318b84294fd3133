package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/** Adds an article to a collection. */
@Serializable
data class AddCollectionItemRequest(
    val articleId: String,
)
