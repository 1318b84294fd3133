/*
 * Serializable request body with optional HTML content and a force flag.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so callers may leave either unset.
 */
@Serializable
data class RescrapeRequest(val html: String? = null, val force: Boolean? = null)
