package app.welmevo.pocket.ink

import android.graphics.Rect
import android.webkit.WebView

/** Default new-stroke width in px. */
const val DEFAULT_STROKE_PX = 3.0f

/**
 * The document **reader**'s ink surface. A backend implements and owns its own render surface and picks both the
 * pen-event path and the ink rendering.
 */
interface ReaderPen {
    /** The document's on-page ink was repainted. No-op default. */
    fun onInkRepainted() {}

    /** The document's content moved or was resized. No-op default. */
    fun onContentMoved() {}

    /** The user's finger touched the canvas. No-op default. */
    fun onFingerDown() {}

    /** The finger lifted — pair to [onFingerDown]. No-op default. */
    fun onFingerUp() {}

    /**
     * The surface has been laid out; take ownership of it and wire the nib to this [webView] with [exclude].
     * Returns whether the backend is usable here.
     */
    fun attach(webView: WebView, exclude: List<Rect>): Boolean

    /** Releases whatever [attach] took. */
    fun detach()

    /**
     * Abstract with no default, unlike the hooks above, so every backend must report it.
     */
    val engaged: Boolean

    /** Whether this backend's pen path is available on this run (for hiding a pen-only button). */
    val supported: Boolean

    // Lifecycle — each forwards to the underlying pen primitive.
    fun pause()
    /**
     * No default body, so a backend without a pen primitive still needs an empty override.
     */
    fun resume()

    /**
     * Set the ink stroke **colour** (ARGB) and **width**. No-op for backends that have no colour nib knob.
     * Default no-op.
     */
    fun setStyle(color: Int, widthPx: Float) {}

    /**
     * Named in-app tuning parameters this backend exposes for a settings panel: `(key, description, value)`.
     * Empty default = no tunables.
     */
    val tuningOptions: List<Triple<String, String, Boolean>>
        get() = emptyList()

    /** Set a tuning option by key, with a Boolean value. Default no-op. */
    fun setTuning(key: String, value: Boolean) {}

    /** Human-readable, line-per-entry status/diagnostics of this backend's surface. Empty default. */
    fun status(): List<String> = emptyList()

    /**
     * Consumes the nib's events: committed strokes ([onStroke]) and, for an eraser-tip pass, the swept eraser path
     * ([onEraseMove]). Set by the implementer; called by the backend.
     */
    interface Listener {
        /**
         * A stroke finished, with its point array ([x, y, …]). [erasing] marks an eraser-tip stroke.
         */
        fun onStroke(points: FloatArray, erasing: Boolean)

        /**
         * The eraser swept along [points] ([x, y, …]). No-op default.
         */
        fun onEraseMove(points: FloatArray) {}
    }
}
