package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * Response carrying the OAuth client ID for Google Sign-In.
 */
@Serializable
data class GoogleClientIdResponse(
    val clientId: String
)
