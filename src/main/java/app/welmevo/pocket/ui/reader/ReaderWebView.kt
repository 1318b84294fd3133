package app.welmevo.pocket.ui.reader

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * The WebView of the reader, the notes, the spike editor and the handwritten page. It knows
 * nothing of any of them: it only lets a pen layer take stylus touches before the page scrolls or
 * selects with them, and tells it about finger touches and moves so it can follow the page.
 */
class ReaderWebView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : WebView(ctx, attrs, defStyleAttr) {

    /** Gets stylus and eraser events first; returning true keeps them from the page. */
    var penInterceptor: ((MotionEvent) -> Boolean)? = null

    /** Told true when a finger goes down and false when it lifts or the gesture is cancelled. */
    var onFinger: ((Boolean) -> Unit)? = null

    /** Told whenever the page scrolls or the view changes size. */
    var onMoved: (() -> Unit)? = null

    /** The page's width in screen pixels ([getContentHeight] gives its height, in CSS pixels). */
    val contentWidthPx: Int get() = computeHorizontalScrollRange()

    /** True while a finger is on the page: that finger owns the scroll. */
    var fingerDown = false
        private set

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val tool = ev.getToolType(0)
        val pen = penInterceptor
        if (pen != null && (tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER)) {
            return pen(ev)
        }
        if (tool == MotionEvent.TOOL_TYPE_FINGER) when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { fingerDown = true; onFinger?.invoke(true) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { fingerDown = false; onFinger?.invoke(false) }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onMoved?.invoke()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        onMoved?.invoke()
    }
}
