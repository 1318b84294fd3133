/*
 * Drives the Onyx pen SDK's raw drawing layer over a reader WebView and forwards pen input to a
 * ReaderPen.Listener. attach() builds a TouchHelper with the stored style and a limit rect the
 * size of the WebView. applyEnabled() then switches raw drawing on only while the reader wants the
 * pen, no finger is down and the content is not moving. Scroll, finger and repaint notices pause
 * it, and a delayed settle task turns it back on. Stroke lists become x, y, pressure triples
 * posted to the main thread, and erase moves are buffered under a lock and flushed in batches.
 */
package app.welmevo.pocket.ink

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import com.onyx.android.sdk.data.note.TouchPoint
import com.onyx.android.sdk.pen.RawInputCallback
import com.onyx.android.sdk.pen.TouchHelper
import com.onyx.android.sdk.pen.data.TouchPointList

/**
 * Raw pen input for the reader on Onyx devices, through the SDK's TouchHelper attached
 * to the WebView. Strokes and erase movements are handed to the listener on the main
 * thread; fingers can be disabled for the duration of a stroke.
 */
class OnyxReaderPen(context: Context, private val listener: ReaderPen.Listener) : ReaderPen {

    private val appContext = context.applicationContext
    /**
     * Tuning switches live here; on() reads them, falling back to the defaults in OPTIONS.
     */
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Listener callbacks, erase flushes and the settle task all run on this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var helper: TouchHelper? = null
    private var view: View? = null

    /**
     * Set by attach and resume, cleared by pause and detach; it is one of the three inputs
     * applyEnabled combines.
     */
    private var wanted = false
    private var fingerDown = false
    private var moving = false
    /**
     * Null after detach, so the first applyEnabled after a new attach always logs its state.
     */
    private var lastLive: Boolean? = null

    // Last style handed to the helper, reapplied when a new helper is created.
    private var styleColor = Color.BLACK
    /**
     * Kept so attach can give a freshly created helper the last color and width.
     */
    private var styleWidth = DEFAULT_STROKE_PX

    // Diagnostics shown by status(); event times are relative to construction.
    private val t0 = SystemClock.uptimeMillis()
    /**
     * note() caps this at 30 entries: adding a 31st drops the oldest.
     */
    private val log = ArrayDeque<String>()
    private var strokes = 0
    private var erases = 0
    private var movePauses = 0
    private var fingerDowns = 0
    private var contrastCall = "not tried"
    private var limitDesc = "none"
    private var lastError: String? = null

    /**
     * An event 1200 ms after construction is stored as "1200ms <msg>".
     */
    private fun note(msg: String) {
        val dt = SystemClock.uptimeMillis() - t0
        if (log.size >= 30) log.removeFirst()
        log.addLast("${dt}ms $msg")
    }

    /**
     * Evaluated once. Both SDK classes must load, or the pen reports itself unsupported and attach
     * returns false.
     */
    override val supported: Boolean by lazy {
        runCatching { Class.forName("com.onyx.android.sdk.pen.TouchHelper") }.isSuccess &&
            runCatching { Class.forName("com.onyx.android.sdk.api.device.epd.EpdController") }.isSuccess
    }

    /**
     * Requires raw drawing to be both created and accepting input. Any exception from the SDK
     * reads as false.
     */
    override val engaged: Boolean get() = runCatching {
        helper?.isRawDrawingCreated == true && helper?.isRawDrawingInputEnabled == true
    }.getOrDefault(false)

    /**
     * Begin and end events bracket a stroke for palm rejection. Per-point draw moves are ignored,
     * and finished strokes arrive as whole lists.
     */
    private val callback = object : RawInputCallback() {
        override fun onBeginRawDrawing(shortcut: Boolean, tp: TouchPoint) {
            note("sdk begin draw at ${tp.x.toInt()},${tp.y.toInt()}"); strokeStarted()
        }
        override fun onEndRawDrawing(outside: Boolean, tp: TouchPoint) { strokeEnded() }
        override fun onBeginRawErasing(shortcut: Boolean, tp: TouchPoint) {
            note("sdk begin erase at ${tp.x.toInt()},${tp.y.toInt()}"); erasing = true
            // Seeds eraseLast with the pen-down point, so the first flushed batch starts there.
            // Erase pressure is always fixed at 0.5.
            synchronized(eraseBuf) { eraseBuf.clear(); eraseLast = floatArrayOf(tp.x, tp.y, 0.5f) }
            strokeStarted()
        }
        override fun onEndRawErasing(outside: Boolean, tp: TouchPoint) { erasing = false; strokeEnded() }
        override fun onRawDrawingTouchPointMoveReceived(tp: TouchPoint) {}
        override fun onRawErasingTouchPointMoveReceived(tp: TouchPoint) {
            // Erase points are batched and flushed once per main-thread turn. They arrive on the
            // SDK's input thread, so the buffer is only touched under its lock.
            erasing = true
            synchronized(eraseBuf) {
                eraseBuf.add(tp.x); eraseBuf.add(tp.y); eraseBuf.add(0.5f)
                // The flag keeps at most one flush posted at a time until that flush runs.
                if (!eraseFlushQueued) { eraseFlushQueued = true; handler.post(flushErase) }
            }
        }
        override fun onRawDrawingTouchPointListReceived(list: TouchPointList) {
            // Counts delivered point lists, not begin events.
            strokes++; deliver(list, erasing = false)
        }
        override fun onRawErasingTouchPointListReceived(list: TouchPointList) {
            erases++; deliver(list, erasing = true)
        }
    }

    /**
     * onInkRepainted also reads this to pick the shorter erase delay.
     */
    private var erasing = false
    // Last erase sample already sent, prepended to the next batch so the path stays connected.
    private var eraseLast: FloatArray? = null

    /**
     * Read and written only under the eraseBuf lock.
     */
    private var eraseFlushQueued = false
    private val eraseBuf = ArrayList<Float>()

    private val flushErase = Runnable {
        // The flag is cleared inside the lock, so points added after this lock releases queue a
        // fresh flush. Example: eraseLast (10, 20, 0.5) plus two buffered samples (6 floats) gives
        // 9 floats, and the last triple becomes the new eraseLast.
        val batch = synchronized(eraseBuf) {
            eraseFlushQueued = false
            // An empty buffer, for example after detach cleared it, returns without calling the
            // listener.
            if (eraseBuf.isEmpty()) return@Runnable
            val prev = eraseLast
            val out = FloatArray(if (prev != null) 3 + eraseBuf.size else eraseBuf.size)
            var i = 0
            if (prev != null) { prev.copyInto(out); i = 3 }
            for (v in eraseBuf) { out[i] = v; i++ }
            eraseLast = out.copyOfRange(out.size - 3, out.size)
            eraseBuf.clear()
            out
        }
        // Called outside the lock, so SDK input is not blocked while the listener works.
        listener.onEraseMove(batch)
    }

    /**
     * Every caller removes it before posting, so repeated events push the deadline out to the last
     * event plus the delay.
     */
    private val settle = Runnable {
        moving = false
        applyEnabled()
    }

    private fun on(key: String): Boolean {
        // first() throws if the key is not one of the OPTIONS keys.
        val def = OPTIONS.first { it.second == key }.third
        return prefs.getBoolean(key, def)
    }

    private fun deliver(list: TouchPointList, erasing: Boolean) {
        val pts = list.points ?: return
        if (pts.isEmpty()) return
        // 0 when detached; used only for the log line.
        val vh = view?.height ?: 0
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (p in pts) { if (p.y < minY) minY = p.y; if (p.y > maxY) maxY = p.y }
        // Flags strokes whose lowest point lies more than 8 px below the view height.
        note("sdk ${if (erasing) "erase" else "stroke"} n=${pts.size} " +
            "${SystemClock.uptimeMillis() - strokeBeganAt}ms after begin, " +
            "y ${minY.toInt()}..${maxY.toInt()} of view h=$vh" +
            if (maxY > vh + 8) " OUTSIDE VIEW" else ""
        )
        // Flattened as x, y, pressure triples.
        val flat = FloatArray(pts.size * 3)
        for (i in pts.indices) {
            val p = pts[i]
            flat[i * 3] = p.x; flat[i * 3 + 1] = p.y
            // Pressure is clamped, so 0 becomes 0.05 and 1.3 becomes 1.
            flat[i * 3 + 2] = p.pressure.coerceIn(0.05f, 1f)
        }
        // Posting puts onStroke on the main looper, whatever thread delivered the list.
        handler.post { listener.onStroke(flat, erasing) }
    }

    private var strokeBeganAt = 0L

    private fun strokeStarted() {
        strokeBeganAt = SystemClock.uptimeMillis()
        // This literal equals KEY_PALM, as the other literal keys below equal their constants.
        if (!on("palm_reject")) return
        // Disable finger touch over the whole screen while the stroke lasts.
        fingersOff = epd("setAppCTPDisableRegion",
            arrayOf(Context::class.java, Array<Rect>::class.java)) {
            // The region is the full display size in pixels. The trailing || keeps fingersOff true
            // if an earlier call succeeded and this one failed, so the reset still happens.
            val dm = appContext.resources.displayMetrics
            arrayOf(appContext, arrayOf(Rect(0, 0, dm.widthPixels, dm.heightPixels)))
        } || fingersOff
    }

    /**
     * True once a disable region may be set; releaseFingers resets the panel only then.
     */
    private var fingersOff = false

    private fun strokeEnded() = releaseFingers()

    /**
     * Reached at stroke end, whenever applyEnabled turns the pen off, and on detach.
     */
    private fun releaseFingers() {
        if (!fingersOff) return
        fingersOff = false
        resetFingers(appContext)
    }

    // Calls a static EpdController method by reflection; false (and lastError) if it fails.
    private fun epd(name: String, types: Array<Class<*>>, args: () -> Array<Any?>): Boolean =
        runCatching {
            // Any failure returns false: a missing class or method, or an exception thrown inside
            // the call.
            val method = Class.forName("com.onyx.android.sdk.api.device.epd.EpdController")
                .getMethod(name, *types)
            method.invoke(null, *args())
            true
        }.getOrElse {
            // Only the most recent failure is kept.
            lastError = "$name: ${it.javaClass.simpleName}"
            false
        }

    companion object {
        private const val PREFS = "pocket.reader.pen.tuning"

        const val KEY_PAUSE_ON_MOVE = "pause_on_move"
        const val KEY_CONTRAST = "contrast_off"
        const val KEY_PALM = "palm_reject"
        // Delay before raw drawing is re-enabled after the content moved or was repainted.
        private const val SETTLE_MS = 450L
        // Shorter delay used after a repaint while erasing.
        private const val ERASE_SHOW_MS = 180L

        // Label, preference key and default of each tuning switch.
        val OPTIONS: List<Triple<String, String, Boolean>> = listOf(
            Triple("Pause pen while the page moves", KEY_PAUSE_ON_MOVE, true),
            Triple("Turn off WebView contrast pass", KEY_CONTRAST, true),
            Triple("Ignore fingers during a stroke", KEY_PALM, true),
            Triple("Show erasing as it happens", KEY_ERASE_LIVE, true),
        )

        // Clears any finger-disable region set on the touch panel.
        fun resetFingers(context: Context) {
            // Failures are swallowed without touching lastError. It is static, so other code can
            // call it without an instance.
            runCatching {
                Class.forName("com.onyx.android.sdk.api.device.epd.EpdController")
                    .getMethod("appResetCTPDisableRegion", Context::class.java)
                    .invoke(null, context.applicationContext)
            }
        }

        /**
         * It is a const, so OPTIONS above can use it during initialization.
         */
        const val KEY_ERASE_LIVE = "erase_live"
    }

    /**
     * The third element here is the current stored value, not the default.
     */
    override val tuningOptions: List<Triple<String, String, Boolean>>
        get() = OPTIONS.map { Triple(it.first, it.second, on(it.second)) }

    override fun setTuning(key: String, value: Boolean) {
        // SharedPreferences updates its in-memory view immediately, so later on() checks see the
        // change. The contrast switch only matters at the next attach.
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun attach(webView: WebView, exclude: List<Rect>): Boolean {
        // Closes any previous helper and resets state before building a new one.
        detach()
        if (!supported) return false
        // Clears a finger region left over from earlier use before a new helper starts.
        resetFingers(appContext)
        view = webView

        if (on(KEY_CONTRAST)) {
            val cs = arrayOf<Class<*>>(WebView::class.java, java.lang.Boolean.TYPE)
            contrastCall = if (epd("setWebViewContrastOptimize", cs) { arrayOf(webView, false) }) "ok" else "missing"
        } else contrastCall = "skipped"

        val w = webView.width
        val h = webView.height
        val limit = Rect(0, 0, w, h)
        val scroll = webView.scrollY
        limitDesc = "$limit scrollY=$scroll exclude=$exclude"
        // Width or height 0, as before layout, fails here before a helper exists, though view is
        // already set.
        if (limit.isEmpty()) { lastError = "empty limit rect"; return false }
        return try {
            val touchHelper = TouchHelper.create(webView, callback)
            // Style and limit are set and raw drawing opened with input off. The helper is stored
            // and wanted is set, then applyEnabled decides whether input goes on.
            touchHelper.setStrokeStyle(0)
            touchHelper.setStrokeWidth(styleWidth)
            touchHelper.setStrokeColor(styleColor)
            touchHelper.setLimitRect(limit, exclude)
            touchHelper.openRawDrawing()
            touchHelper.setRawDrawingRenderEnabled(true)
            touchHelper.setRawDrawingEnabled(false)
            helper = touchHelper
            wanted = true
            applyEnabled()
            note("attached, limit $limit at scrollY=${webView.scrollY}")
            true
        } catch (e: Throwable) {
            // Any throwable leaves no helper, so engaged stays false.
            lastError = "attach: ${e.javaClass.simpleName}: ${e.message}"; helper = null; false
        }
    }

    private fun applyEnabled() {
        // Pen input is live only when all three conditions hold.
        val want = wanted && !fingerDown && !moving
        runCatching { helper?.setRawDrawingEnabled(want) }
        // Turning the pen off also re-enables fingers, so a stroke cut short by a scroll does not
        // leave touch disabled.
        if (!want) releaseFingers()
        // Log only changes of state, not every call.
        if (helper != null && lastLive != want) {
            note(if (want) "raw drawing ON" else
                "raw drawing off (wanted=$wanted finger=$fingerDown moving=$moving)")
            lastLive = want
        }
    }

    override fun setStyle(color: Int, widthPx: Float) {
        styleColor = color; styleWidth = widthPx
        // Each call is wrapped separately, so a failed width still lets the color apply.
        runCatching { helper?.setStrokeWidth(widthPx) }
        runCatching { helper?.setStrokeColor(color) }
        note("style #${Integer.toHexString(color)} ${widthPx}px")
    }

    override fun pause() { wanted = false; applyEnabled() }
    override fun resume() { wanted = true; applyEnabled() }

    override fun onContentMoved() {
        if (helper == null) return
        if (!on("pause_on_move")) return
        // movePauses counts only the start of a pause, not each scroll notice.
        if (!moving) movePauses++
        moving = true
        applyEnabled()
        handler.removeCallbacks(settle)
        handler.postDelayed(settle, SETTLE_MS)
    }

    override fun onFingerDown() {
        fingerDowns++
        if (helper == null || !on("pause_on_move")) return
        fingerDown = true
        applyEnabled()
    }

    override fun onFingerUp() {
        // An up with no matching tracked down is ignored.
        if (!fingerDown) return
        fingerDown = false
        // Stay paused until the content has had time to settle.
        moving = true
        handler.removeCallbacks(settle)
        handler.postDelayed(settle, SETTLE_MS)
    }

    override fun onInkRepainted() {
        if (helper == null) return
        if (erasing) {
            // With live erasing off, repaints during an erase neither pause the pen nor invalidate
            // the view.
            if (!on("erase_live")) return
            moving = true
            applyEnabled()
            // Invalidating while raw drawing is off lets the WebView redraw its repainted ink.
            view?.invalidate()
            handler.removeCallbacks(settle)
            handler.postDelayed(settle, ERASE_SHOW_MS)
            return
        }
        // A repaint outside erasing pauses for the full settle delay.
        moving = true
        applyEnabled()
        view?.invalidate()
        handler.removeCallbacks(settle)
        handler.postDelayed(settle, SETTLE_MS)
    }

    override fun detach() {
        // Pending settles are dropped first so none can re-enable input after teardown.
        handler.removeCallbacks(settle)
        runCatching { helper?.setRawDrawingEnabled(false) }
        runCatching { helper?.closeRawDrawing() }
        releaseFingers()
        helper = null; view = null; lastLive = null
        // Cleared under the lock, because the SDK thread may still be writing.
        erasing = false; synchronized(eraseBuf) { eraseBuf.clear(); eraseLast = null }
        wanted = false; fingerDown = false; moving = false
    }

    override fun status(): List<String> {
        val head = listOf(
            "pen: onyx, supported=$supported engaged=$engaged",
            "wanted=$wanted finger=$fingerDown moving=$moving",
            "strokes=$strokes erases=$erases movePauses=$movePauses fingerDowns=$fingerDowns",
            "contrast optimize off: $contrastCall",
            "limit: $limitDesc",
            "last error: ${lastError ?: "none"}",
            "-- events --",
        )
        // Events follow the header, oldest first.
        return head + log
    }
}
