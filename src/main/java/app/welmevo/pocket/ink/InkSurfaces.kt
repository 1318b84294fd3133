package app.welmevo.pocket.ink

import android.content.Context

/** Picks the writing surface for this device. */
object InkSurfaces {
    // The androidx.ink surface is the only one there is.
    fun create(context: Context, initial: InkDocument): InkSurface = InkStrokesView(context, initial)
}
