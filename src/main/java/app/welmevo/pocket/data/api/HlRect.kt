/*
 * Serializable holder of four Double values with no defaults, so decoding needs every key present.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HlRect(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
)
