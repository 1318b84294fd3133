/*
 * Serializable app version record; both fields fall back to defaults when absent.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val versionCode: Long = 0,
    val versionName: String = "",
)
