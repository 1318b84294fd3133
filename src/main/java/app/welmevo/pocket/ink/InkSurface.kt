package app.welmevo.pocket.ink

import android.graphics.Bitmap
import android.view.View

/**
 * A writing surface that owns an [InkDocument]: the ink page talks to it through this interface so
 * that the input backend can differ per device. The raw-input (fast pen) members default to "no
 * such backend", which is what a plain Android surface has.
 */
interface InkSurface {
    val document: InkDocument
    var tool: InkTool
    /** Pen colour, ARGB. */
    var color: Int
    /** Stroke width in view px. */
    var sizePx: Float
    /** Ignore finger touches. */
    var stylusOnly: Boolean
    /** Called with the new document after every change. */
    var onChange: ((InkDocument) -> Unit)?
    val view: View

    fun undo(): Boolean
    fun redo(): Boolean
    fun clear()
    fun load(doc: InkDocument)

    /** Black ink on white of the whole document at [scale] px per model unit. */
    fun renderForRecognition(scale: Float): Bitmap

    // Takes a no-argument listener: one taking the document would clash on the JVM with the
    // setter of [onChange].
    fun setOnChange(listener: () -> Unit) { onChange = { listener() } }

    /** What the input backend wants on the status line; empty when it has nothing to say. */
    val displayStatus: String get() = ""
    val rawInputAvailable: Boolean get() = false
    /** Reads back false when the surface refused the request. */
    var rawInputEnabled: Boolean
        get() = false
        set(_) {}
    val rawInputEngaged: Boolean get() = false
    /** Pen tuning switches as (label, key, on). */
    val tuningOptions: List<Triple<String, String, Boolean>> get() = emptyList()
    fun setTuning(key: String, value: Boolean) {}
    fun resetTuning() {}

    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
}
