package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** `PATCH /api/pocket/settings` body. */
@Serializable
data class PatchSettingsRequest(
    val data: JsonObject,
    val meta: JsonObject,
)
