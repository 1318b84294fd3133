/*
 * Stand-in for ML Kit digital ink recognition (ML Kit is not served here). Its recogniser reads
 * handwriting for real, in a plain way: strokes whose horizontal extents overlap make one
 * character, and each character is matched against a small set of one-stroke shapes (the digits
 * and a dash) after both are resampled to the same number of points and scaled to a unit box.
 */
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import kotlin.math.hypot

class DigitalInkRecognitionModelIdentifier private constructor() {
    companion object {
        /** The shapes are those of English digits; other languages have no model. */
        @JvmStatic
        fun fromLanguageTag(tag: String): DigitalInkRecognitionModelIdentifier? =
            if (tag == "en-US") DigitalInkRecognitionModelIdentifier() else null
    }
}

class DigitalInkRecognitionModel private constructor() : RemoteModel() {
    class Builder internal constructor() {
        fun build(): DigitalInkRecognitionModel = DigitalInkRecognitionModel()
    }

    companion object {
        @JvmStatic
        fun builder(id: DigitalInkRecognitionModelIdentifier): Builder = Builder()
    }
}

class DigitalInkRecognizerOptions private constructor() {
    class Builder internal constructor() {
        fun build(): DigitalInkRecognizerOptions = DigitalInkRecognizerOptions()
    }

    companion object {
        @JvmStatic
        fun builder(model: DigitalInkRecognitionModel): Builder = Builder()
    }
}

object DigitalInkRecognition {
    @JvmStatic
    fun getClient(options: DigitalInkRecognizerOptions): DigitalInkRecognizer =
        DigitalInkRecognizer { ink -> Tasks.forResult(ShapeMatcher.read(ink)) }
}

fun interface DigitalInkRecognizer {
    fun recognize(ink: Ink): Task<RecognitionResult>
}

class RecognitionResult internal constructor(val candidates: List<RecognitionCandidate>)

class RecognitionCandidate internal constructor(val text: String)

/** The shape matcher behind the stand-in recogniser. */
private object ShapeMatcher {
    private class P(val x: Double, val y: Double)

    private const val N = 32
    // Mean point distance in the unit box; distinct shapes lie 0.23 or more apart.
    private const val MAX_DISTANCE = 0.15
    // A gap wider than this share of the line's height separates words.
    private const val SPACE = 0.6

    private fun shape(vararg xy: Double) = normalise(resample(xy.toList().chunked(2) { P(it[0], it[1]) }))

    // One stroke each, y downwards, in the direction it is usually written.
    private val shapes = mapOf(
        "0" to shape(0.5, 0.0, 0.15, 0.25, 0.0, 0.5, 0.15, 0.75, 0.5, 1.0, 0.85, 0.75, 1.0, 0.5, 0.85, 0.25, 0.5, 0.0),
        "1" to shape(0.5, 0.0, 0.5, 1.0),
        "2" to shape(0.1, 0.25, 0.3, 0.05, 0.6, 0.0, 0.85, 0.2, 0.8, 0.45, 0.1, 1.0, 0.9, 1.0),
        "3" to shape(0.1, 0.1, 0.5, 0.0, 0.85, 0.2, 0.5, 0.5, 0.9, 0.75, 0.5, 1.0, 0.1, 0.9),
        "4" to shape(0.7, 1.0, 0.7, 0.0, 0.05, 0.65, 0.95, 0.65),
        "5" to shape(0.85, 0.0, 0.2, 0.0, 0.15, 0.45, 0.6, 0.4, 0.9, 0.65, 0.6, 1.0, 0.1, 0.9),
        "6" to shape(0.8, 0.0, 0.3, 0.3, 0.1, 0.7, 0.5, 1.0, 0.9, 0.75, 0.5, 0.5, 0.15, 0.7),
        "7" to shape(0.0, 0.0, 1.0, 0.0, 0.4, 1.0),
        "8" to shape(0.85, 0.15, 0.5, 0.0, 0.15, 0.2, 0.5, 0.5, 0.85, 0.8, 0.5, 1.0, 0.15, 0.8, 0.5, 0.5, 0.85, 0.2),
        "9" to shape(0.85, 0.3, 0.5, 0.5, 0.15, 0.3, 0.5, 0.0, 0.85, 0.25, 0.85, 1.0),
        "-" to shape(0.0, 0.5, 1.0, 0.5),
    )

    /** One candidate, the characters read left to right; none when nothing was recognised. */
    fun read(ink: Ink): RecognitionResult {
        val strokes = ink.strokes.map { s -> s.points.map { P(it.x.toDouble(), it.y.toDouble()) } }
            .filter { it.isNotEmpty() }.sortedBy { s -> s.minOf { it.x } }
        // Characters: runs of strokes whose horizontal extents overlap.
        val glyphs = ArrayList<MutableList<P>>()
        for (s in strokes) {
            val last = glyphs.lastOrNull()
            if (last != null && s.minOf { it.x } <= last.maxOf { it.x }) last += s else glyphs += s.toMutableList()
        }
        val lineHeight = glyphs.maxOfOrNull { g -> g.maxOf { it.y } - g.minOf { it.y } } ?: 0.0
        val text = StringBuilder()
        var prevRight: Double? = null
        for (g in glyphs) {
            val best = normalise(resample(g)).let { pts -> shapes.mapValues { distance(pts, it.value) } }
                .minByOrNull { it.value }?.takeIf { it.value <= MAX_DISTANCE } ?: continue
            val left = g.minOf { it.x }
            if (prevRight != null && left - prevRight > SPACE * lineHeight) text.append(' ')
            text.append(best.key)
            prevRight = g.maxOf { it.x }
        }
        return RecognitionResult(if (text.isEmpty()) emptyList() else listOf(RecognitionCandidate(text.toString())))
    }

    private fun dist(a: P, b: P) = hypot(a.x - b.x, a.y - b.y)

    private fun distance(a: List<P>, b: List<P>) = a.indices.sumOf { dist(a[it], b[it]) } / N

    /** [N] points evenly spaced along the path. */
    private fun resample(pts: List<P>): List<P> {
        val step = pts.zipWithNext(::dist).sum() / (N - 1)
        if (step == 0.0) return List(N) { pts[0] }
        val src = pts.toMutableList()
        val out = mutableListOf(src[0])
        var acc = 0.0
        var i = 1
        while (i < src.size) {
            val d = dist(src[i - 1], src[i])
            if (d > 0 && acc + d >= step) {
                val t = (step - acc) / d
                val q = P(src[i - 1].x + t * (src[i].x - src[i - 1].x), src[i - 1].y + t * (src[i].y - src[i - 1].y))
                out += q
                src.add(i, q)
                acc = 0.0
            } else {
                acc += d
            }
            i++
        }
        while (out.size < N) out += src.last()
        return out.take(N)
    }

    /** Centred on its box and scaled so the box's longer side is 1, keeping the proportions. */
    private fun normalise(pts: List<P>): List<P> {
        val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
        val size = maxOf(maxX - minX, maxY - minY, 1e-9)
        return pts.map { P((it.x - (minX + maxX) / 2) / size, (it.y - (minY + maxY) / 2) / size) }
    }
}
