package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

// Body with no fields; serializes as an empty JSON object.
@Serializable
class EmptyRequest
