/*
 * Serializable request body that wraps an arbitrary JSON object under a single "data" key.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PutSettingsRequest(val data: JsonObject)
