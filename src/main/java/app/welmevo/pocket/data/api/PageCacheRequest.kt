package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/** Request body carrying a page's URL and its HTML. */
@Serializable
data class PageCacheRequest(
    val url: String,
    val html: String,
)
