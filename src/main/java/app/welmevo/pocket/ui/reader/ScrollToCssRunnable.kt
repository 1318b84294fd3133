package app.welmevo.pocket.ui.reader

import kotlin.jvm.internal.Ref

/**
 * One re-check of a scrollToCss scroll. Scrolls the web view back onto the
 * target and re-queues itself on the next animation frame, up to four tries,
 * until the view sits on the target or a finger is down.
 */
class ScrollToCssRunnable(
    private val wv: ReaderWebView,
    private val tx: Int,
    private val ty: Int,
    private val tries: Ref.IntRef
) : Runnable {
    override fun run() {
        if (wv.fingerDown) return // a finger is down — it owns the scroll
        if (wv.scrollX != tx || wv.scrollY != ty) {
            wv.scrollTo(tx, ty)
            // The count lives in the shared IntRef, so it carries across re-posts. Starting from
            // zero, at most four corrections run.
            if (++tries.element < 4) wv.postOnAnimation(this)
        }
    }
}
