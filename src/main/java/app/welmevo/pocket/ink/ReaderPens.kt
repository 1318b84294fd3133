package app.welmevo.pocket.ink

import android.content.Context

/** Factory for the document reader's ink backend. */
object ReaderPens {

    /** Always hands out the no-op backend. */
    fun create(context: Context, listener: ReaderPen.Listener): ReaderPen = NoReaderPen

    /**
     * The body is empty, so this call has no effect.
     */
    fun resetFingers(context: Context) {
    }
}
