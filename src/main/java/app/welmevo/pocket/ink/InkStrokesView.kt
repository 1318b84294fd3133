package app.welmevo.pocket.ink

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.ink.authoring.InProgressStrokeId
import androidx.ink.authoring.InProgressStrokesFinishedListener
import androidx.ink.authoring.InProgressStrokesView
import androidx.ink.brush.Brush
import androidx.ink.brush.InputToolType
import androidx.ink.brush.StockBrushes
import androidx.ink.rendering.android.canvas.CanvasStrokeRenderer
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.round

/**
 * The writing surface over the androidx.ink engine:
 *
 * - `InProgressStrokesView` (on top) draws the live stroke and hands finished
 *   strokes to us via the listener — we then own them in the document model.
 * - `committedView` (below) renders the committed strokes out of the same
 *   `Stroke` objects, which are in view px already, so the document is the
 *   single source of truth for undo/redo/eraser/persistence.
 *
 * Colour is applied **at authoring time** (brush colour) and baked into the
 * model stroke, so render and persist agree (see [InkDocument]).
 * Input points are stored in model units rounded to 2 dp, pressure to 3 dp.
 */
@SuppressLint("ViewConstructor")
class InkStrokesView(
    context: Context,
    initial: InkDocument,
) : FrameLayout(context), InkSurface, InProgressStrokesFinishedListener {

    // --- public surface (InkSurface) ---
    private var doc: InkDocument = initial
    override val document: InkDocument get() = doc

    override var tool: InkTool = InkTool.PEN
    override var color: Int = Color.BLACK   // pen colour, ARGB
    override var sizePx: Float = 6f         // stroke width in view (canvas) px
    override var stylusOnly: Boolean = false
    override var onChange: ((InkDocument) -> Unit)? = null

    private val renderer: CanvasStrokeRenderer = CanvasStrokeRenderer.create()
    private val strokesView = InProgressStrokesView(context)

    // committed strokes keyed by model id, in document (back→front) order
    private val committed = LinkedHashMap<String, Stroke>()
    /**
     * Each entry is the id of a stroke added, or null for one whole erase pass, whose layers from
     * before the pass are in [erasedBefore].
     */
    private val undoStack = ArrayList<String?>()  // ids added / null = erase pass
    // A stroke undone, as it was drawn, or null for an erase pass undone, whose ids are in [erasedIds].
    private val redoStack = ArrayList<Pair<InkStroke, Stroke>?>()
    private val erasedBefore = ArrayList<List<InkLayer>>()
    private val erasedIds = ArrayList<Set<String>>()
    // bookkeeping for the pointer currently being drawn
    private var currentStrokeId: InProgressStrokeId? = null
    private var currentPointerId = -1
    private var erasedAny = false
    private var beforePass: List<InkLayer> = emptyList()

    // view-px / model-units, kept in sync with the real view size
    private var scale = 1f

    private val committedView = object : View(context) {
        override fun onDraw(canvas: Canvas) {
            val m = Matrix()
            for (s in committed.values) renderer.draw(canvas, s, m)
        }
    }

    init {
        setBackgroundColor(Color.WHITE)
        addView(committedView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added last, so the live stroke draws above the committed ones.
        addView(strokesView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        strokesView.addFinishedStrokesListener(this)
        // Start the engine now so the first stroke does not pay its setup delay.
        strokesView.eagerInit()
        rebuildCommitted()
    }

    override val view: View get() = this

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0) {
            // View px per model unit, kept in step with the laid-out width. For example, a 1080 px
            // wide view over a 540-unit document gives 2.
            scale = w / doc.width
            rebuildCommitted()
        }
    }

    private fun brushFor(tool: InkTool, colorArgb: Int, size: Float): Brush {
        val family = when (tool) {
            InkTool.HIGHLIGHTER -> StockBrushes.highlighter()
            else -> StockBrushes.pressurePen()
        }
        // The last argument is the engine's epsilon, 2% of the width but at least 0.1. For
        // example, size 6 gives 0.12 and size 4 gives 0.1.
        return Brush.createWithColorIntArgb(family, colorArgb, size, max(0.1f, size * 0.02f))
    }

    private fun currentColorArgb(): Int =
        if (tool == InkTool.HIGHLIGHTER) Color.argb(89, Color.red(color), Color.green(color), Color.blue(color)) else color

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val isPen = event.getToolType(0).let {
            it == MotionEvent.TOOL_TYPE_STYLUS || it == MotionEvent.TOOL_TYPE_ERASER
        }
        if (isPen) penSeen = true
        // Palm rejection: in stylus-only mode, or whenever a pen has been used
        // in this session, drop non-pen touches.
        if (!isPen && (stylusOnly || penSeen)) return false

        val isErase = tool == InkTool.ERASER || meansErase(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Deliver MOVE events as they arrive rather than batched per frame, which cuts ink
                // latency.
                requestUnbufferedDispatch(event)
                // Keep a scrolling parent from taking over the gesture mid-stroke.
                parent?.requestDisallowInterceptTouchEvent(true)
                if (isErase) {
                    erase(event.x, event.y)
                    return true
                }
                currentPointerId = event.getPointerId(0)
                currentStrokeId = strokesView.startStroke(
                    event,
                    currentPointerId,
                    brushFor(tool, currentColorArgb(), sizePx),
                )
            }
            MotionEvent.ACTION_MOVE -> {
                if (isErase) {
                    erase(event.x, event.y)
                    return true
                }
                // With no current stroke, for example after a dropped DOWN, MOVE does nothing.
                currentStrokeId?.let { strokesView.addToStroke(event, currentPointerId, it, null) }
            }
            MotionEvent.ACTION_UP -> {
                if (isErase) {
                    flushErase()
                    return true
                }
                currentStrokeId?.let {
                    // On API 33+, an UP flagged as canceled discards the stroke instead of
                    // committing it.
                    if (Build.VERSION.SDK_INT >= 33 && (event.flags and MotionEvent.FLAG_CANCELED) != 0) {
                        strokesView.cancelStroke(it, event)
                    } else {
                        strokesView.finishStroke(event, currentPointerId, it)
                    }
                }
                // Cleared so stray MOVE events after UP are ignored.
                currentStrokeId = null
            }
            MotionEvent.ACTION_CANCEL -> {
                if (isErase) {
                    flushErase()
                    return true
                }
                currentStrokeId?.let { strokesView.cancelStroke(it, event) }
                currentStrokeId = null
            }
        }
        return true
    }

    private var penSeen = false

    override fun onStrokesFinished(strokes: Map<InProgressStrokeId, Stroke>) {
        for ((_, engineStroke) in strokes) {
            val id = newStrokeId()
            committed[id] = engineStroke
            val inkStroke = toInkStroke(id, engineStroke)
            doc = doc.copy(layers = doc.layers.mapIndexed { i, l ->
                if (i == 0) l.copy(strokes = l.strokes + inkStroke) else l
            })
            undoStack.add(id)
        }
        // Any new stroke ends the redo history.
        redoStack.clear()
        erasedIds.clear()
        // Once the strokes are in committed and drawn by committedView, the in-progress view must
        // let them go or they would be drawn twice.
        strokesView.removeFinishedStrokes(strokes.keys)
        committedView.invalidate()
        onChange?.invoke(doc)
    }

    // ---- engine ⇄ model conversion ----
    // A stroke's `size` is the engine's stroke width; it is used for the
    // brush and for erase hit-testing.

    private fun toInkStroke(id: String, stroke: Stroke): InkStroke {
        val inputs = stroke.inputs
        val points = ArrayList<InkPoint>(inputs.size)
        for (i in 0 until inputs.size) {
            val input = inputs[i]
            points.add(
                InkPoint(
                    x = (input.x / scale).round2(),
                    y = (input.y / scale).round2(),
                    p = round(input.pressure.coerceIn(0f, 1f) * 1000f) / 1000f,
                    t = input.elapsedTimeMillis.toInt(),
                ),
            )
        }
        // Tool, colour and size come from the current settings when this is called, not from the
        // engine stroke.
        return InkStroke(
            id = id,
            tool = if (tool == InkTool.HIGHLIGHTER) "highlighter" else "pen",
            color = currentColorArgb(),
            sizePx = sizePx,
            points = points,
            thinning = if (tool == InkTool.HIGHLIGHTER) 0f else 0.5f,
        )
    }

    private fun toEngineStroke(s: InkStroke): Stroke {
        val batch = MutableStrokeInputBatch()
        for (p in s.points) {
            // Model points are scaled back to view px. Every point is tagged as stylus input.
            batch.add(InputToolType.STYLUS, p.x * scale, p.y * scale, p.t.toLong(), p.p)
        }
        val t = if (s.tool == "highlighter") InkTool.HIGHLIGHTER else InkTool.PEN
        return Stroke(brushFor(t, s.color, s.sizePx), batch.toImmutable())
    }

    private fun rebuildCommitted() {
        committed.clear()
        for (layer in doc.layers) if (layer.visible) {
            for (s in layer.strokes) {
                // A stroke whose conversion throws is skipped, and the rest still load.
                runCatching { committed[s.id] = toEngineStroke(s) }
            }
        }
        committedView.invalidate()
    }

    // ---- eraser ----

    private fun erase(vx: Float, vy: Float) {
        // Touch point in model units, the same space as the stored points.
        val x = vx / scale
        val y = vy / scale
        // Floor of 8 keeps the eraser usable at small pen sizes.
        val threshold = max(sizePx, 8f)  // user eraser size, never tiny
        var changed = false
        val before = doc.layers
        doc = doc.copy(layers = doc.layers.map { layer ->
            val kept = layer.strokes.filterNot { s ->
                val hit = s.points.any { p ->
                    hypot(p.x - x, p.y - y) <= (s.sizePx / 2f) + threshold
                }
                if (hit) {
                    committed.remove(s.id)
                    changed = true
                }
                hit
            }
            layer.copy(strokes = kept)
        })
        // erasedAny persists across MOVE events, so flushErase on UP or CANCEL records a single
        // undo entry for the whole pass.
        if (changed) {
            if (!erasedAny) beforePass = before
            erasedAny = true
            committedView.invalidate()
        }
    }

    /** One undo step for the whole erase pass. */
    private fun flushErase() {
        if (!erasedAny) return
        erasedAny = false
        undoStack.add(null)
        erasedBefore.add(beforePass)
        onChange?.invoke(doc)
    }

    // ---- undo / redo / clear / load ----

    override fun undo(): Boolean {
        if (undoStack.isEmpty()) return false
        val action = undoStack.removeAt(undoStack.lastIndex)
        if (action == null) {
            // An erase pass: the layers go back to how they stood before it.
            val before = erasedBefore.removeAt(erasedBefore.lastIndex)
            val now = doc.layers.flatMap { l -> l.strokes.map { it.id } }.toSet()
            erasedIds.add(before.flatMap { l -> l.strokes.map { it.id } }.filterNot { it in now }.toSet())
            redoStack.add(null)
            doc = doc.copy(layers = before)
            rebuildCommitted()
            onChange?.invoke(doc)
            return true
        }
        val stroke = doc.layers[0].strokes.firstOrNull { it.id == action } ?: return false
        val s = committed.remove(action) ?: return false
        redoStack.add(stroke to s)
        doc = doc.copy(layers = doc.layers.mapIndexed { i, l ->
            if (i == 0) l.copy(strokes = l.strokes.filterNot { it.id == action }) else l
        })
        committedView.invalidate()
        onChange?.invoke(doc)
        return true
    }

    override fun redo(): Boolean {
        if (redoStack.isEmpty()) return false
        val entry = redoStack.removeAt(redoStack.lastIndex)
        if (entry == null) {
            // An erase pass again: the same strokes go.
            val ids = erasedIds.removeAt(erasedIds.lastIndex)
            erasedBefore.add(doc.layers)
            undoStack.add(null)
            doc = doc.copy(layers = doc.layers.map { l -> l.copy(strokes = l.strokes.filterNot { it.id in ids }) })
            ids.forEach { committed.remove(it) }
            committedView.invalidate()
            onChange?.invoke(doc)
            return true
        }
        val (stroke, engine) = entry
        committed[stroke.id] = engine
        undoStack.add(stroke.id)
        // The stroke as it was drawn, whatever the pen is set to now.
        doc = doc.copy(layers = doc.layers.mapIndexed { i, l ->
            if (i == 0) l.copy(strokes = l.strokes + stroke) else l
        })
        committedView.invalidate()
        onChange?.invoke(doc)
        return true
    }

    override fun clear() {
        // Only the dimensions and template survive a clear.
        doc = InkDocument(width = doc.width, height = doc.height, templateId = doc.templateId)
        committed.clear()
        undoStack.clear()
        redoStack.clear()
        erasedBefore.clear()
        erasedIds.clear()
        committedView.invalidate()
        onChange?.invoke(doc)
    }

    override fun load(doc: InkDocument) {
        this.doc = doc
        undoStack.clear()
        redoStack.clear()
        erasedBefore.clear()
        erasedIds.clear()
        // Before first layout the width is 0, and onSizeChanged sets scale later.
        if (width > 0) scale = width / doc.width
        rebuildCommitted()
    }

    /** Flattened bitmap for handwriting recognition (model units ×
     *  scale), built from our own stroke geometry. See [StrokePath]. */
    override fun renderForRecognition(scale: Float): Bitmap {
        // createBitmap throws on a zero dimension, hence the floor of 1. For example, a 540×720
        // document at scale 0.5 gives 270×360.
        val w = max(1, (doc.width * scale).toInt())
        val h = max(1, (doc.height * scale).toInt())
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Strokes are filled black on white whatever their colour, so recognition sees only shape.
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.BLACK
        }
        // Model units → render pixels
        val m = Matrix().apply { setScale(scale, scale) }
        for (layer in doc.layers) if (layer.visible) {
            for (s in layer.strokes) {
                val path = StrokePath.fromPersisted(s, true)
                // Scale from model to render pixels
                path.transform(m)
                canvas.drawPath(path, paint)
            }
        }
        return bmp
    }

    private var seq = 0
    /**
     * Base-36 uptime plus a sequence number, so strokes finished in the same millisecond still get
     * distinct ids. For example, uptime 1000 and seq 0 give "srs0".
     */
    private fun newStrokeId(): String = "s${SystemClock.uptimeMillis().toString(36)}${(seq++).toString(36)}"

    private fun Float.round2(): Float = round(this * 100f) / 100f
}
