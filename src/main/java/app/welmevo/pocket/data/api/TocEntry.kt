/*
 * Serializable record whose fields all have defaults, so input missing any key still decodes.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TocEntry(
    val title: String = "",
    val anchor: String? = null,
    val page: Int? = null,
    val depth: Int = 0,
)
