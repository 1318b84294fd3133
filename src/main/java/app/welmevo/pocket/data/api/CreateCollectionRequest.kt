/*
 * Serializable payload with one required name field, which has no default value.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCollectionRequest(
    val name: String
)
