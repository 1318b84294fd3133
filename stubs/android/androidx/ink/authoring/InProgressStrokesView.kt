/*
 * Stand-in for androidx.ink's authoring view (androidx.ink is not served here): it draws the stroke
 * being written from the MotionEvents it is handed, and reports each finished stroke to its
 * listeners. It takes no touches itself; the view below it feeds it.
 */
package androidx.ink.authoring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.ink.brush.Brush
import androidx.ink.brush.InputToolType
import androidx.ink.rendering.android.canvas.CanvasStrokeRenderer
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke

/** Names a stroke from its start to its removal. */
class InProgressStrokeId internal constructor()

fun interface InProgressStrokesFinishedListener {
    fun onStrokesFinished(strokes: Map<InProgressStrokeId, Stroke>)
}

class InProgressStrokesView(context: Context) : FrameLayout(context) {
    private class Live(val brush: Brush, val startTime: Long, val inputs: MutableStrokeInputBatch)

    private val live = LinkedHashMap<InProgressStrokeId, Live>()
    private val finished = LinkedHashMap<InProgressStrokeId, Stroke>()
    private val listeners = ArrayList<InProgressStrokesFinishedListener>()
    private val renderer = CanvasStrokeRenderer.create()
    private val identity = Matrix()

    init {
        setWillNotDraw(false)
    }

    fun addFinishedStrokesListener(l: InProgressStrokesFinishedListener) {
        listeners += l
    }

    /** Nothing to warm up here. */
    fun eagerInit() {}

    fun startStroke(event: MotionEvent, pointerId: Int, brush: Brush): InProgressStrokeId {
        val id = InProgressStrokeId()
        live[id] = Live(brush, event.eventTime, MutableStrokeInputBatch())
        add(live.getValue(id), event, pointerId)
        return id
    }

    fun addToStroke(event: MotionEvent, pointerId: Int, strokeId: InProgressStrokeId, prediction: MotionEvent?) {
        live[strokeId]?.let { add(it, event, pointerId) }
    }

    fun finishStroke(event: MotionEvent, pointerId: Int, strokeId: InProgressStrokeId) {
        val stroke = live.remove(strokeId)?.let { add(it, event, pointerId); Stroke(it.brush, it.inputs) } ?: return
        finished[strokeId] = stroke
        invalidate()
        listeners.forEach { it.onStrokesFinished(mapOf(strokeId to stroke)) }
    }

    fun cancelStroke(strokeId: InProgressStrokeId, event: MotionEvent?) {
        if (live.remove(strokeId) != null) invalidate()
    }

    fun removeFinishedStrokes(strokeIds: Set<InProgressStrokeId>) {
        finished.keys.removeAll(strokeIds)
        invalidate()
    }

    /** Adds the pointer's samples of [event], the batched ones first. */
    private fun add(stroke: Live, event: MotionEvent, pointerId: Int) {
        val i = event.findPointerIndex(pointerId).takeIf { it >= 0 } ?: return
        for (h in 0 until event.historySize) {
            stroke.inputs.add(
                InputToolType.STYLUS, event.getHistoricalX(i, h), event.getHistoricalY(i, h),
                event.getHistoricalEventTime(h) - stroke.startTime, event.getHistoricalPressure(i, h).coerceIn(0f, 1f),
            )
        }
        stroke.inputs.add(
            InputToolType.STYLUS, event.getX(i), event.getY(i),
            event.eventTime - stroke.startTime, event.getPressure(i).coerceIn(0f, 1f),
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (s in finished.values) renderer.draw(canvas, s, identity)
        for (s in live.values) renderer.draw(canvas, Stroke(s.brush, s.inputs), identity)
    }
}
