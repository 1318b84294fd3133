/*
 * Serializable user record with id, username and admin flag; a missing flag decodes as false.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String,
    val username: String,
    val isAdmin: Boolean = false
)
