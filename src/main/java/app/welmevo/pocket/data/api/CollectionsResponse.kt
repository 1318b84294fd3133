/*
 * Serializable wrapper around a collection list; a missing list decodes as empty instead of
 * failing.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CollectionsResponse(
    val collections: List<PocketCollection> = emptyList()
)
