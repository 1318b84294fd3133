/*
 * Stand-in for androidx.ink's brushes (androidx.ink is not served here): a brush is a colour and a
 * width; the family only names the stock brush it came from.
 */
package androidx.ink.brush

/** A stock brush shape. */
class BrushFamily internal constructor()

object StockBrushes {
    private val pressurePen = BrushFamily()
    private val highlighter = BrushFamily()

    fun pressurePen(): BrushFamily = pressurePen
    fun highlighter(): BrushFamily = highlighter
}

/** Colour (ARGB) and width (px) of a stroke. */
class Brush private constructor(val colorIntArgb: Int, val size: Float) {
    companion object {
        @JvmStatic
        fun createWithColorIntArgb(family: BrushFamily, colorIntArgb: Int, size: Float, epsilon: Float): Brush =
            Brush(colorIntArgb, size)
    }
}

/** The kind of pointer an input came from. */
enum class InputToolType { STYLUS }
