/*
 * Serializable request body for a partial highlight update; every property defaults to null, so
 * any subset can be set.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PatchHighlightRequest(
    val color: String? = null,
    val note: String? = null,
    val text: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
)
