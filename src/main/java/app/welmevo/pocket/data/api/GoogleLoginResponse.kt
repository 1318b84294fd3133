/*
 * Decoded Google sign-in reply; `success` defaults to false when absent, while `token` and `user`
 * are required.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginResponse(
    val success: Boolean = false,
    val token: String,
    val user: AuthUser,
)
