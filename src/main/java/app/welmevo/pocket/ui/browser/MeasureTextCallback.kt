package app.welmevo.pocket.ui.browser

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Receives the text length measured by a JS evaluation of the rendered
 * page and resumes the waiting coroutine with it. Values that don't
 * parse as an integer fall back to 0.
 */
internal class MeasureTextCallback(
    private val cont: CancellableContinuation<Int>,
) : ValueCallback<String?> {
    override fun onReceiveValue(v: String?) {
        // Skips resuming a coroutine that was cancelled or already resumed; resuming twice throws
        // IllegalStateException.
        if (cont.isActive) cont.resume(v?.toIntOrNull() ?: 0)
    }
}
