package app.welmevo.pocket.ink

import android.graphics.Path

/** Outlines of stored strokes, drawn from our own geometry rather than the ink engine's. */
object StrokePath {
    /** The filled outline of [s] in model units; [last] closes the end cap. */
    fun fromPersisted(s: InkStroke, last: Boolean): Path {
        val outline = PerfectFreehand.getStroke(
            s.points.map { PerfectFreehand.Input(it.x, it.y, it.p) },
            PerfectFreehand.Options(
                size = s.sizePx.toDouble(),
                thinning = s.thinning.toDouble(),
                smoothing = s.smoothing.toDouble(),
                streamline = s.streamline.toDouble(),
                last = last,
            ),
        )
        val path = Path()
        outline.forEachIndexed { i, v ->
            if (i == 0) path.moveTo(v.x.toFloat(), v.y.toFloat()) else path.lineTo(v.x.toFloat(), v.y.toFloat())
        }
        if (outline.isNotEmpty()) path.close()
        return path
    }
}
