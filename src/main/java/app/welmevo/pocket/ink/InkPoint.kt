/*
 * Holds one serializable ink point as floats x, y and p and an integer t.
 */
package app.welmevo.pocket.ink

import kotlinx.serialization.Serializable

@Serializable
data class InkPoint(val x: Float, val y: Float, val p: Float, val t: Int)
