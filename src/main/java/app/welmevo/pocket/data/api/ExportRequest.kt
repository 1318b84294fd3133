/*
 * Request body for an export, with a required scope and optional preset and css, both null unless
 * set.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExportRequest(
    val scope: String,
    val preset: String? = null,
    val css: String? = null,
)
