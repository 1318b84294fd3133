/*
 * Serializes an arbitrary JSON object nested under a single data field.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PutInkRequest(val data: JsonObject)
