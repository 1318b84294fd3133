/*
 * Serializable record of one highlight, with a required id and text and optional fields that
 * default to null, except kind.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, and they then take null or "text".
 */
@Serializable
data class Highlight(
    val id: String,
    val text: String,
    val prefix: String? = null,
    val suffix: String? = null,
    val color: String? = null,
    val note: String? = null,
    val kind: String = "text",
    val imageKey: String? = null,
    val createdAt: String? = null,
    val page: Int? = null,
    val rects: List<HlRect>? = null,
)
