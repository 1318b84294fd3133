/*
 * Decodes settings as untyped JSON plus an update time; absent fields become null.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SettingsResponse(
    val data: JsonObject? = null,
    val updatedAt: String? = null,
)
