package app.welmevo.pocket.ui.reader

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the given highlight write block. */
internal suspend fun hlWrite(block: suspend () -> Unit) {
    // Runs inline in the caller's coroutine; exceptions propagate unchanged.
    block()
}

/**
 * Runs a highlight write off the main thread. Exceptions reach the caller, which queues the write
 * on an IOException.
 */
internal suspend fun ReaderActivity.hlCall(block: suspend () -> Unit) = withContext(Dispatchers.IO) { hlWrite(block) }

/** Logs what the reader's native side did, for following a write that went wrong. */
internal fun ReaderActivity.traceNative(msg: String) {
    Log.d("ReaderActivity", msg)
}
