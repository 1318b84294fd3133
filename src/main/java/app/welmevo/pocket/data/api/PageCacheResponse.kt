/*
 * Serializable reply holding an ok flag that defaults to true when absent.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PageCacheResponse(val ok: Boolean = true)
