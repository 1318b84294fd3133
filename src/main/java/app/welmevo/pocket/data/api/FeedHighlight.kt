package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * A highlight entry in the feed, optionally with its article.
 */
@Serializable
data class FeedHighlight(
    val id: String,
    val text: String,
    val note: String? = null,
    val kind: String = "text",
    val createdAt: String? = null,
    val article: Article? = null
)
