package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * Request body for Google ID token authentication.
 */
@Serializable
data class GoogleLoginRequest(
    val idToken: String
)
