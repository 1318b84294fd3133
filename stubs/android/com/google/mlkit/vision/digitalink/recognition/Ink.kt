/*
 * Stand-in for ML Kit digital ink's Ink (ML Kit is not served here): strokes of timed points.
 */
package com.google.mlkit.vision.digitalink.recognition

class Ink private constructor(val strokes: List<Stroke>) {
    class Builder {
        private val strokes = ArrayList<Stroke>()
        fun addStroke(s: Stroke): Builder = apply { strokes += s }
        fun build(): Ink = Ink(strokes.toList())
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = ArrayList<Point>()
            fun addPoint(p: Point): Builder = apply { points += p }
            fun build(): Stroke = Stroke(points.toList())
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    class Point private constructor(val x: Float, val y: Float) {
        companion object {
            /** [t] is when the point was drawn; the shape matcher does not need it. */
            @JvmStatic
            fun create(x: Float, y: Float, t: Long): Point = Point(x, y)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
