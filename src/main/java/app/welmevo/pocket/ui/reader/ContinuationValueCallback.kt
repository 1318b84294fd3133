package app.welmevo.pocket.ui.reader

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** Resumes the continuation with the received value while it is still active. */
internal class ContinuationValueCallback(
    private val cont: CancellableContinuation<String?>,
) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        // The isActive check skips resuming after cancellation or an earlier resume.
        if (cont.isActive) cont.resume(value)
    }
}
