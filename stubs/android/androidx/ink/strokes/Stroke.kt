/*
 * Stand-in for androidx.ink's strokes (androidx.ink is not served here): a stroke is a brush and the
 * input points it was drawn through.
 */
package androidx.ink.strokes

import androidx.ink.brush.Brush
import androidx.ink.brush.InputToolType

/** One input sample: position in px, pressure 0..1, time since the stroke began. */
class StrokeInput(val x: Float, val y: Float, val pressure: Float, val elapsedTimeMillis: Long)

abstract class StrokeInputBatch internal constructor(internal val inputs: List<StrokeInput>) {
    val size: Int get() = inputs.size
    operator fun get(index: Int): StrokeInput = inputs[index]
}

class ImmutableStrokeInputBatch internal constructor(inputs: List<StrokeInput>) : StrokeInputBatch(inputs)

class MutableStrokeInputBatch : StrokeInputBatch(ArrayList()) {
    fun add(type: InputToolType, x: Float, y: Float, elapsedTimeMillis: Long, pressure: Float): MutableStrokeInputBatch {
        (inputs as ArrayList).add(StrokeInput(x, y, pressure, elapsedTimeMillis))
        return this
    }

    fun toImmutable(): ImmutableStrokeInputBatch = ImmutableStrokeInputBatch(inputs.toList())
}

class Stroke(val brush: Brush, inputs: StrokeInputBatch) {
    val inputs: ImmutableStrokeInputBatch = ImmutableStrokeInputBatch(inputs.inputs.toList())
}
