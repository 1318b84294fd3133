package app.welmevo.pocket.ink

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A Kotlin take on perfect-freehand: turns raw pointer samples into a smooth, pressure-modulated stroke
 * **outline polygon**.
 */
object PerfectFreehand {

    data class Input(val x: Float, val y: Float, val pressure: Float = 0.5f)

    data class Options(
        /** Diameter of a point at full pressure (world px). */
        val size: Double = 16.0,
        /** 0 = ignore pressure; otherwise the width grows with pressure by |thinning|. */
        val thinning: Double = 0.5,
        /** 0 = no smoothing; 1 = max smoothing of widths between points. */
        val smoothing: Double = 0.5,
        /** 0 = no position smoothing; 1 = max. */
        val streamline: Double = 0.5,
        /** Taper easing applied at the start (0 = none). */
        val taperStart: Double = 0.0,
        /** Taper easing applied at the end once [last] is true. */
        val taperEnd: Double = 0.0,
        val capStart: Boolean = true,
        val capEnd: Boolean = true,
        /** Whether the input is the final, complete set of points (applies the end taper). */
        val last: Boolean = false,
    )

    /** Resolved per-point data (position + clamped pressure + tangent), mirroring perfect-freehand's StrokePoint. */
    data class StrokePoint(
        val point: Vec2,
        val pressure: Double,
        val vector: Vec2,
        val distance: Double,
        val runningLength: Double,
    )

    /** Convert raw input samples to perfect-freehand stroke points: light streamlining + pressure clamping. */
    fun getStrokePoints(input: List<Input>, opts: Options): List<StrokePoint> {
        /**
         * Empty input yields no points, and getStrokeOutlinePoints then returns an empty polygon.
         */
        if (input.isEmpty()) return emptyList()
        // Streamline: each position is lerped from the previous streamlined point towards the new sample with
        // factor t = (1 - streamline)*0.85 + 0.15. 0 follows the pen exactly, 1 is smoothest.
        val streamlineT = (1.0 - opts.streamline.coerceIn(0.0, 1.0)) * 0.85 + 0.15
        val pts = ArrayList<Input>(input.size)
        /**
         * The first sample is kept exactly, so the stroke starts where the pen touched down.
         */
        pts.add(input.first())
        for (i in 1 until input.size) {
            // Blends from the previous smoothed point, not the previous raw sample, so smoothing
            // compounds. With streamline 0.5, t = 0.575.
            val prev = pts.last(); val p = input[i]
            pts.add(
                Input(
                    x = prev.x + (p.x - prev.x) * streamlineT.toFloat(),
                    y = prev.y + (p.y - prev.y) * streamlineT.toFloat(),
                    pressure = p.pressure
                )
            )
        }
        val out = ArrayList<StrokePoint>(pts.size)
        var runningLen = 0.0
        for ((i, p) in pts.withIndex()) {
            val pt = Vec2(p.x.toDouble(), p.y.toDouble())
            if (i == 0) {
                // The first point has no direction, zero distance and zero running length.
                out.add(StrokePoint(pt, p.pressure.toDouble().coerceIn(0.0, 1.0), Vec2.ZERO, 0.0, 0.0))
                continue
            }
            // Distance is measured from the last kept point, so many tiny moves still add up until
            // they pass 0.01.
            val delta = pt - out.last().point
            val dist = delta.len()
            // Drop samples that barely moved.
            if (dist < 0.01) continue
            val vector = delta.norm()
            runningLen += dist
            val raw = p.pressure.toDouble().coerceIn(0.0, 1.0)
            out.add(StrokePoint(pt, raw, vector, dist, runningLen))
        }
        return out
    }

    /** Half-width for a point: between 0.5 and 0.5 + |thinning| of the half-size as pressure rises. */
    private fun radius(size: Double, thinning: Double, pressure: Double): Double =
        if (thinning == 0.0) size / 2.0
        else {
            val p = pressure.coerceIn(0.0, 1.0)
            // Negative thinning gives the same width as its absolute value. Size 16 and thinning
            // 0.5 give a half-width of 4 at pressure 0 and 8 at pressure 1.
            if (thinning > 0) size / 2.0 * (p * thinning + 0.5)
            else size / 2.0 * (0.5 - p * thinning)
        }

    /** Generate the closed outline polygon (world px) for the given stroke points. */
    fun getStrokeOutlinePoints(strokePoints: List<StrokePoint>, opts: Options): List<Vec2> {
        if (strokePoints.isEmpty()) return emptyList()
        if (strokePoints.size == 1) {
            val sp = strokePoints.first()
            // A lone point becomes a 16-segment circle with no taper, at least 0.5 in radius.
            val r = radius(opts.size, opts.thinning, sp.pressure).coerceAtLeast(0.5)
            return arcPolygon(sp.point, r, 0.0, Math.PI * 2, segments = 16)
        }
        val n = strokePoints.size
        val totalLength = strokePoints.last().runningLength

        // Smoothed per-point radius (endpoint tapering + a light average to avoid jagged width flicker).
        val rawRadii = DoubleArray(n) { i ->
            val sp = strokePoints[i]
            var r = radius(opts.size, opts.thinning, sp.pressure)
            if (opts.taperStart > 0) {
                // Quadratic ease. With taperStart 20 and running length 10, t is 0.5 and the
                // radius is scaled by 0.25. The first point scales to 0.
                val a = if (sp.runningLength < opts.taperStart) {
                    val t = sp.runningLength / opts.taperStart; t * t
                } else 1.0
                r *= a
            }
            // Applied only to the final point set, so a live stroke's tip does not keep shrinking
            // while drawing.
            if (opts.taperEnd > 0 && opts.last) {
                val remaining = totalLength - sp.runningLength
                val a = if (remaining < opts.taperEnd) {
                    val t = remaining / opts.taperEnd; t * t
                } else 1.0
                r *= a
            }
            r
        }
        val radii = smoothArray(rawRadii, opts.smoothing.coerceIn(0.0, 1.0))

        // Offset left/right along the local normal.
        val left = ArrayList<Vec2>(n)
        val right = ArrayList<Vec2>(n)
        for (i in 0 until n) {
            val sp = strokePoints[i]
            // The first point's vector is zero, so it borrows the second point's direction.
            // Otherwise its normal would be zero and both sides would collapse. n is at least 2
            // here.
            val next = if (i == 0 && n > 1) strokePoints[1].vector else sp.vector
            val normal = next.perp()
            // The floor of 0.5 keeps tapered ends from reaching zero width.
            val r = radii[i].coerceAtLeast(0.5)
            left.add(sp.point + normal * r)
            right.add(sp.point - normal * r)
        }

        // Each cap adds 13 points, so 32 spare slots cover both.
        val poly = ArrayList<Vec2>(2 * n + 32)
        // Order: left side forward, end cap, right side backward, then start cap. The last point
        // joins back to the first.
        poly.addAll(left)
        // End cap (rounded) at the tip.
        if (opts.capEnd && opts.last) {
            val sp = strokePoints.last()
            val r = radii.last().coerceAtLeast(0.5)
            // The arc spans ±90° around the travel direction, so the cap bulges past the last
            // point.
            val dir = atan2(sp.vector.y, sp.vector.x)
            poly.addAll(arcPolygon(sp.point, r, dir - Math.PI / 2, dir + Math.PI / 2, segments = 12))
        }
        // Right side, traversed back towards the start.
        for (i in n - 1 downTo 0) poly.add(right[i])
        // Start cap (rounded) at the tail.
        if (opts.capStart) {
            val sp = strokePoints.first()
            val r = radii.first().coerceAtLeast(0.5)
            val startVector = if (n > 1) strokePoints[1].vector else Vec2(1.0, 0.0)
            // Adding π faces backwards, so the start cap bulges behind the first point.
            val dir = atan2(startVector.y, startVector.x) + PI
            poly.addAll(arcPolygon(sp.point, r, dir - Math.PI / 2, dir + Math.PI / 2, segments = 12))
        }
        return poly
    }

    /** Convenience: points → outline polygon in one call. */
    fun getStroke(input: List<Input>, opts: Options = Options()): List<Vec2> =
        getStrokeOutlinePoints(getStrokePoints(input, opts), opts)

    private fun smoothArray(values: DoubleArray, smoothing: Double): DoubleArray {
        // Below 3 values or with no smoothing, the input array itself is returned.
        if (smoothing <= 0.0 || values.size < 3) return values
        val n = values.size
        val out = DoubleArray(n)
        // Simple 5-tap box average blended towards the original by `smoothing`.
        for (i in 0 until n) {
            var sum = 0.0; var cnt = 0
            // The window is clipped at the ends, so end values average 3 entries, their neighbours
            // 4 and interior values 5.
            for (j in (i - 2)..(i + 2)) {
                if (j in 0 until n) { sum += values[j]; cnt++ }
            }
            val avg = sum / cnt
            out[i] = values[i] + (avg - values[i]) * smoothing
        }
        return out
    }

    private fun arcPolygon(center: Vec2, radius: Double, startAngle: Double, endAngle: Double, segments: Int): List<Vec2> {
        // Returns segments + 1 points including both end angles. segments must be above 0. Twelve
        // segments over π gives 15° steps.
        val result = ArrayList<Vec2>(segments + 1)
        val step = (endAngle - startAngle) / segments
        for (i in 0..segments) {
            val a = startAngle + step * i
            result.add(Vec2(center.x + radius * cos(a), center.y + radius * sin(a)))
        }
        return result
    }
}
