/*
 * Exposes a view group's direct children as a lazy sequence, in index order.
 */
package app.welmevo.pocket.ui.reader

import android.view.View
import android.view.ViewGroup

internal fun ViewGroup.childrenSequence(): Sequence<View> =
    sequence {
        for (i in 0 until childCount) yield(getChildAt(i))
    }
