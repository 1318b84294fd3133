package app.welmevo.pocket.ui.home

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// ================================================================================
// Layout model

/**
 * One widget of the home screen: its [type] (a [HomeCatalogue] entry), whether it shows, and its
 * options as stored JSON. The readers fall back to the given default when an option is missing
 * or of another shape; numbers and booleans stored as text still read.
 */
data class HomeWidget(
    val uid: String,
    val type: String,
    val on: Boolean = true,
    val opts: JsonObject = JsonObject(emptyMap()),
) {
    fun str(key: String, default: String = ""): String = (opts[key] as? JsonPrimitive)?.contentOrNull ?: default

    fun int(key: String, default: Int): Int = (opts[key] as? JsonPrimitive)?.intOrNull ?: default

    fun bool(key: String, default: Boolean): Boolean = (opts[key] as? JsonPrimitive)?.booleanOrNull ?: default

    /** A list option such as the pinned article ids; empty when unset. */
    fun strings(key: String): List<String> =
        (opts[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
}

// A home screen layout: its widgets and when it was last updated.
data class HomeLayout(
    val widgets: List<HomeWidget>,
    val updatedAt: String? = null,
)
