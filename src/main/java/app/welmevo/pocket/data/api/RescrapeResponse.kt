/*
 * Serializable holder for an improved flag and two optional word counts; absent fields default to
 * false or null.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RescrapeResponse(
    val improved: Boolean = false,
    val wordCount: Int? = null,
    val newWordCount: Int? = null
)
