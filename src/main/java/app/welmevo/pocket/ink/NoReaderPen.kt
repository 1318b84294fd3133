package app.welmevo.pocket.ink

import android.graphics.Rect
import android.webkit.WebView

/**
 * The reader's pen backend where there is no raw pen primitive: it never takes the surface, so
 * [app.welmevo.pocket.ui.pen.PenController] writes through the web view's stylus events instead.
 */
object NoReaderPen : ReaderPen {
    override fun attach(webView: WebView, exclude: List<Rect>): Boolean = false
    override fun detach() {}
    override val engaged: Boolean = false
    override val supported: Boolean = false
    override fun pause() {}
    override fun resume() {}
    override fun status(): List<String> = listOf("pen: none")
}
