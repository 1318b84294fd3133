package app.welmevo.pocket.ink

import kotlin.math.hypot

/** A 2-D vector for the stroke outline maths in [PerfectFreehand]. */
data class Vec2(val x: Double, val y: Double) {
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    operator fun times(k: Double) = Vec2(x * k, y * k)

    fun len(): Double = hypot(x, y)

    /** Unit length; the zero vector stays zero. */
    fun norm(): Vec2 = len().let { if (it == 0.0) ZERO else Vec2(x / it, y / it) }

    /**
     * The normal (y, -x): the outline's left side is p + n·r and its end cap starts at that same
     * point, so the polygon closes without crossing itself.
     */
    fun perp(): Vec2 = Vec2(y, -x)

    companion object {
        val ZERO = Vec2(0.0, 0.0)
    }
}
