package app.welmevo.pocket.ui.pen

import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import app.welmevo.pocket.R
import app.welmevo.pocket.ink.DEFAULT_STROKE_PX
import app.welmevo.pocket.ink.ReaderPen
import app.welmevo.pocket.ink.ReaderPens
import app.welmevo.pocket.ink.meansErase
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.reader.ReaderWebView
import app.welmevo.pocket.ui.reader.WebSheets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive

/**
 * Inking runtime for the reader: pen mode, pen colour/size, undo wiring and
 * the stylus fallback path, behind [setPenMode] and the lifecycle hooks.
 *
 * Strokes arrive either from the [ReaderPen] module or, when it is not
 * engaged, from the web view's pen interceptor ([onPenMotion]); both paths
 * ship their points to the page's ink module via [sendInk].
 */
class PenController(
    private val activity: AppCompatActivity,
    private val webView: ReaderWebView,
    private val topBar: View,
    private val penButton: ImageButton,
    private val undoButton: ImageButton,
    private val styleButton: ImageButton,
    private val prefs: ReaderPrefs,
) {
    var penMode = false; private set
    val readerPen: ReaderPen by lazy {
        ReaderPens.create(activity, object : ReaderPen.Listener {
            override fun onStroke(points: FloatArray, erasing: Boolean) =
                sendInk("commit", points, 0, points.size, erasing)
            override fun onEraseMove(points: FloatArray) =
                sendInk("live", points, 0, points.size, true)
        })
    }
    private var penAttached = false
    // Pen styling: presets [name, colour]/[name, width]; default is the first
    // colour at width 3.
    private var penColor = PEN_COLORS[0].second
    private var penWidth = DEFAULT_STROKE_PX

    // Re-attaches the pen when the web view's size changes while in pen mode.
    private var penLayoutListener: View.OnLayoutChangeListener? = null

    // Android-path fallback: stylus samples accumulated between flushes.
    private val fallbackPts = ArrayList<Float>()
    private var fallbackSent = 0
    private var fallbackErasing = false
    private var fallbackDownAt = 0L
    private var fallbackStrokes = 0
    private var swallowedWhileEngaged = 0 // stylus events eaten while SDK owns the stroke
    private var fallbackLast = ""

    init {
        // Seed the persisted pen style; default if never set.
        prefs.penColor?.let { penColor = it }
        prefs.penWidth?.let { penWidth = it }
        penButton.setOnClickListener { setPenMode(!penMode) }
        styleButton.setOnClickListener { showStyleSheet() }
        undoButton.setOnClickListener {
            webView.evaluateJavascript("window.pocketInk&&pocketInk.undo()", null)
        }
    }

    fun setPenMode(on: Boolean) {
        // The early return keeps a repeated call from adding a second layout listener or detaching
        // twice.
        if (on == penMode) return
        penMode = on
        val wv = webView
        penButton.isSelected = on
        // Pen mode is signalled by the tinted icon; a screen whose chrome follows the theme gives a
        // tint keyed on the selected state instead, which is kept.
        if (penButton.imageTintList?.isStateful != true) {
            penButton.imageTintList = if (on) ColorStateList.valueOf(0xFF111111.toInt())
                else ColorStateList.valueOf(activity.getColor(R.color.pocket_text))
        }
        undoButton.isVisible = on
        styleButton.isVisible = on
        if (on) {
            // Android-path fallback: stylus events on the web view go through onPenMotion.
            wv.penInterceptor = ::onPenMotion
            // Finger contacts and content movement are forwarded to the pen module.
            wv.onFinger = { down -> if (down) readerPen.onFingerDown() else readerPen.onFingerUp() }
            wv.onMoved = { readerPen.onContentMoved() }
            applyPenStyle()
            attachPen()
            val listener = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
                // Only a change in size re-attaches; pure shifts are ignored.
                if (penMode && (r - l != orr - ol || b - t != ob - ot)) wv.post { attachPen() }
            }
            penLayoutListener = listener
            wv.addOnLayoutChangeListener(listener)
        } else {
            penLayoutListener?.let { wv.removeOnLayoutChangeListener(it) }
            penLayoutListener = null
            wv.penInterceptor = null
            wv.onFinger = null
            wv.onMoved = null
            // Detach only what attach succeeded in holding. When readerPen was never touched, its
            // lazy creation is also skipped.
            if (penAttached) readerPen.detach()
            penAttached = false
            fallbackPts.clear()
        }
        // This runs after attach or detach, so the page learns whether the pen module actually
        // attached.
        wv.evaluateJavascript("window.pocketInk&&pocketInk.setPen($on,$penAttached)", null)
    }

    // Page (re)bind: re-push the pen style and pen state so a freshly loaded
    // page draws in the chosen colour.
    fun onPageReady() {
        if (!penMode) return
        applyPenStyle()
        webView.evaluateJavascript("window.pocketInk&&pocketInk.setPen(true,$penAttached)", null)
    }

    /** Push the chosen pen style to both inking paths (pen module + web
     *  stroke) and repaint the colour-dot icon. */
    private fun applyPenStyle() {
        readerPen.setStyle(penColor, penWidth)
        // The mask drops alpha, so 0xff1a1a1a becomes "#1a1a1a".
        val hex = String.format("#%06x", penColor and 0xFFFFFF)
        webView.evaluateJavascript(
            "window.pocketInk&&pocketInk.setStyle&&pocketInk.setStyle($penWidth,'$hex')", null)
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(penColor)
            // The icon diameter is width × 2.2 clamped to 8..26 px. Width 3 gives 6.6, raised to
            // 8, and width 8 gives 17.
            val px = (penWidth * 2.2f).coerceIn(8f, 26f).toInt()
            setSize(px, px)
        }
        styleButton.setImageDrawable(drawable)
    }

    /**
     * In-page colour + size picker shown as a web sheet. A pick updates the
     * selection in the sheet, persists the style and applies it.
     */
    fun showStyleSheet() {
        val colorBtns = PEN_COLORS.withIndex().joinToString("") { (i, nc) ->
            val hex = String.format("#%06x", nc.second and 0xFFFFFF)
            // Selection matches by value. A persisted colour or width that is not among the
            // presets leaves no button marked.
            val sel = if (nc.second == penColor) " sel" else ""
            """<button class="sw$sel" data-g="c" aria-label="${nc.first}" onclick="pick(this,'c:$i')"><span style="background:$hex"></span>${nc.first}</button>"""
        }
        val sizeBtns = PEN_SIZES.withIndex().joinToString("") { (i, s) ->
            val sel = if (s.second == penWidth) " sel" else ""
            """<button class="sw$sel" data-g="s" aria-label="${s.first}" onclick="pick(this,'s:$i')"><i style="height:calc(${s.second}px / var(--dpr))"></i>${s.first}</button>"""
        }
        val body = """
<style>
  :root{--dpr:1}
  .grid{display:grid;grid-template-columns:repeat(4,1fr);gap:10px;padding:4px 18px 16px;}
  .sw{display:flex;flex-direction:column;align-items:center;gap:8px;padding:10px 2px;border:2px solid transparent;
      border-radius:10px;background:transparent;color:inherit;font:inherit;font-size:12px;line-height:1.2;text-align:center;}
  .sw.sel{border-color:currentColor;}
  .sw span{width:30px;height:30px;border-radius:50%;display:block;box-sizing:border-box;border:1px solid #8a8a8a;}
  .sw i{display:block;width:44px;min-height:1px;background:currentColor;border-radius:4px;margin:12px 0;}
</style>
<script>
  document.documentElement.style.setProperty('--dpr', window.devicePixelRatio || 1);
  function pick(el, id){
    document.querySelectorAll('.sw[data-g="'+el.dataset.g+'"]').forEach(function(b){b.classList.remove('sel')});
    el.classList.add('sel');
    AndroidSheet.act('pick', id);
  }
</script>
<h3>Pen colour</h3><div class="grid">$colorBtns</div>
<h3>Pen size</h3><div class="grid">$sizeBtns</div>
"""
        WebSheets.show(activity, WebSheets.chromeHtml(prefs, body)) { _, id, _, _ ->
            val (kind, ix) = id.split(":").let { it[0] to it.getOrNull(1)?.toIntOrNull() }
            if (ix != null) {
                // getOrNull ignores an out-of-range index, leaving the current style unchanged.
                if (kind == "c") PEN_COLORS.getOrNull(ix)?.let { penColor = it.second }
                else if (kind == "s") PEN_SIZES.getOrNull(ix)?.let { penWidth = it.second }
                // Both values are persisted on any pick, not only the one that changed.
                prefs.penColor = penColor; prefs.penWidth = penWidth
                applyPenStyle() // sheet stays open
            }
        }
    }

    private fun attachPen() {
        // The top bar's rect, in web-view coordinates, is kept free of pen input.
        val wl = IntArray(2)
        val bl = IntArray(2)
        webView.getLocationOnScreen(wl)
        topBar.getLocationOnScreen(bl)
        val barRect = Rect(0, 0, topBar.width, topBar.height)
        // The screen-position difference converts the top bar's rect into the web view's
        // coordinates. For example, a bar 40 px above the web view yields a rect starting at y =
        // -40.
        barRect.offset(bl[0] - wl[0], bl[1] - wl[1])
        penAttached = readerPen.attach(webView, listOf(barRect))
        // Don't hold the pen while another window has focus.
        if (penAttached && !activity.hasWindowFocus()) readerPen.pause()
    }

    /** Android-path stylus fallback, used while the pen module is not engaged. */
    private fun onPenMotion(ev: MotionEvent): Boolean {
        // While the pen module owns the stroke, the event is swallowed so the web view does not
        // also scroll or ink it.
        if (readerPen.engaged) {
            // The pen module owns this stroke: swallow the event.
            swallowedWhileEngaged++
            return true
        }
        fun addStylus() {
            fallbackPts.add(ev.x); fallbackPts.add(ev.y)
            // Pressure is clamped to 0.05..1, so a zero-pressure sample still yields a visible
            // point.
            fallbackPts.add(ev.pressure.coerceIn(0.05f, 1f))
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                fallbackPts.clear(); fallbackSent = 0
                fallbackErasing = ev.meansErase(); fallbackDownAt = ev.eventTime
                addStylus()
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with an empty buffer starts a stroke as if a down had arrived. Without
                // this, erasing and timing would carry over from the previous stroke.
                if (fallbackPts.isEmpty()) { // move without a preceding down
                    fallbackSent = 0; fallbackErasing = ev.meansErase(); fallbackDownAt = ev.eventTime
                }
                // A MotionEvent carries batched samples; take all of them.
                for (i in 0 until ev.historySize) {
                    fallbackPts.add(ev.getHistoricalX(i))
                    fallbackPts.add(ev.getHistoricalY(i))
                    fallbackPts.add(ev.getHistoricalPressure(i).coerceIn(0.05f, 1f))
                }
                addStylus()
            }
            // Up commits the whole buffered stroke and returns early, so no live segment follows
            // the commit.
            MotionEvent.ACTION_UP -> {
                addStylus()
                val pts = fallbackPts.toFloatArray()
                fallbackPts.clear()
                fallbackStrokes++
                fallbackLast = "${pts.size / 3} pts over ${ev.eventTime - fallbackDownAt}ms"
                sendInk("commit", pts, 0, pts.size, fallbackErasing)
                return true
            }
            // Cancel throws the stroke away and clears the page's live preview. Nothing is
            // committed.
            MotionEvent.ACTION_CANCEL -> {
                fallbackPts.clear()
                webView.evaluateJavascript("window.pocketInk&&pocketInk.cancelLive()", null)
                return true
            }
            else -> return true
        }
        // Live-send the new samples, overlapping the last sent point.
        val fromI = maxOf(0, fallbackSent - 3)
        val pts = fallbackPts.toFloatArray()
        sendInk("live", pts, fromI, pts.size, fallbackErasing)
        // Must be updated after the send so the next move's overlap starts at the last point
        // shipped.
        fallbackSent = pts.size
        return true
    }

    /** Ship stroke points to the page's ink module, coords rounded to 0.1 px. */
    private fun sendInk(fn: String, pts: FloatArray, from: Int, to: Int, erasing: Boolean) {
        // A triple is x, y, pressure, so fewer than three values carry no point and nothing is
        // sent. A trailing partial triple is dropped by the loop below.
        if (to - from < 3) return
        // Rough capacity estimate of about six characters per value plus the call wrapper. It only
        // sizes the buffer, so a low guess just costs a regrow.
        val sb = StringBuilder((to - from) * 6 + 24)
        sb.append("window.pocketInk&&pocketInk.").append(fn).append("([")
        var i = from
        while (i + 2 < to) {
            if (i > from) sb.append(',')
            // X and y are rounded to 0.1 px and pressure to 0.001, so 123.456 becomes 123.5 and a
            // pressure of 0.12345 becomes 0.123.
            sb.append(Math.round(pts[i] * 10) / 10f).append(',')
              .append(Math.round(pts[i + 1] * 10) / 10f).append(',')
              .append(Math.round(pts[i + 2] * 1000) / 1000f)
            i += 3
        }
        sb.append("],").append(erasing).append(')')
        webView.evaluateJavascript(sb.toString(), null)
    }

    // Re-attach the pen when the surrounding chrome changed, so the top-bar
    // rect tracks reality.
    fun onChromeChanged() { if (penMode) attachPen() }
    fun onInkRepainted() = readerPen.onInkRepainted()

    fun showDiagnostics(extra: List<String>) {
        webView.evaluateJavascript("JSON.stringify(window.pocketInk?pocketInk.stats():'(page has no ink module)')") { jsVal ->
            val page = runCatching {
                // The script returns a JSON-encoded string of an already stringified value, so it
                // is decoded once. Raw text is used if decoding fails.
                Json.parseToJsonElement(jsVal).jsonPrimitive.content
            }.getOrDefault(jsVal)
            val tuneItems = readerPen.tuningOptions
            val body = buildString {
                append("<h3>Pen diagnostics</h3>")
                append("<div class=\"row disabled\">v0.101.0 (182)</div>")
                append("<div style=\"font-family:monospace;font-size:12px;line-height:1.5;padding:4px 2px;\">")
                (listOf("pen mode=$penMode attached=$penAttached supported=${readerPen.supported}") + extra +
                    listOf("fallback strokes=$fallbackStrokes (last: ${fallbackLast.ifEmpty { "none" }}) stylus events swallowed while SDK engaged=$swallowedWhileEngaged") +
                    readerPen.status() +
                    listOf("page: $page")).forEach { append(WebSheets.escHtml(it)).append("<br>") }
                append("</div>")
                // Tuning switches of the pen module; tapping one flips it.
                if (tuneItems.isNotEmpty()) {
                    append("<div class=\"row disabled\">Switches (tap to flip; re-attaches the pen)</div>")
                    // Each tuning option is (label, key, current state). The key comes back as the
                    // sheet action id.
                    tuneItems.forEach { (label, key, on) ->
                        val state = if (on) "[on] " else "[off] "
                        append("<button class=\"row\" onclick=\"AndroidSheet.act('open','$key')\">$state${WebSheets.escHtml(label)}</button>")
                    }
                }
            }
            WebSheets.show(activity, WebSheets.chromeHtml(prefs, body)) { _, id, sheet, _ ->
                sheet.dismiss()
                val opt = tuneItems.firstOrNull { it.second == id } ?: return@show
                readerPen.setTuning(opt.second, !opt.third)
                // The changed switch only takes effect on re-attach.
                if (penMode) attachPen() // take effect now
                showDiagnostics(extra) // redraw with the new state
            }
        }
    }

    // Hold the pen while the window lacks focus or the activity is paused;
    // resume when the window is ours again.
    fun onWindowFocusChanged(hasFocus: Boolean) { if (penMode) (if (hasFocus) readerPen.resume() else readerPen.pause()) }
    fun onPause() { if (penMode) readerPen.pause() }
    /**
     * Resume requires window focus as well, mirroring the pause in attachPen.
     */
    fun onResume() { if (penMode && activity.hasWindowFocus()) readerPen.resume() }
    fun onDestroy() { if (penAttached) readerPen.detach() }

    companion object {
        /**
         * The first entry is the default colour. Button ids are list indices, while prefs store
         * the colour value itself.
         */
        val PEN_COLORS = listOf(
            "Black" to 0xff1a1a1a.toInt(),
            "Dark grey" to 0xff4d4d4d.toInt(),
            "Grey" to 0xff808080.toInt(),
            "Light grey" to 0xffb3b3b3.toInt(),
            "Dark red" to 0xff9b1c1c.toInt(),
            "Green" to 0xff3aa76d.toInt(),
            "Dark blue" to 0xff1f3a93.toInt(),
            "Light blue" to 0xff7fe3f0.toInt(),
            "Pink" to 0xffff5cc8.toInt(),
            "Orange" to 0xffe06400.toInt(),
            "Yellow" to 0xffffd500.toInt(),
            "Dark green" to 0xff1e6b3a.toInt(),
            "Purple" to 0xff8e44ad.toInt(),
            "Blue" to 0xff4a90d9.toInt(),
            "Red" to 0xffe2402f.toInt(),
            "White" to 0xffffffff.toInt(),
        )
        /**
         * The default width 3 is the "Medium" entry, so it shows as selected until changed.
         */
        val PEN_SIZES = listOf(
            "Fine" to 2f,
            "Medium" to 3f,
            "Bold" to 5f,
            "Heavy" to 8f,
        )
    }
}
