/*
 * Serializable article counts for inbox, archived, favorites and total, each defaulting to zero.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ArticleStats(
    val inbox: Int = 0,
    val archived: Int = 0,
    val favorites: Int = 0,
    val total: Int = 0,
)
