package app.welmevo.pocket.ui.library

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager

/** Rows of the activity's article adapter take one column; rows of every other part span the full grid. */
internal class LibraryActivitySpanSizeLookup(
    private val concat: ConcatAdapter,
    private val activity: LibraryActivity,
    private val span: Int,
) : GridLayoutManager.SpanSizeLookup() {
    /**
     * Positions are matched by walking the parts in order; for example, with a 1-row header then
     * 10 articles, 0 spans fully and 3 takes one column.
     */
    override fun getSpanSize(position: Int): Int {
        var offset = 0
        for (part in concat.adapters) {
            val itemCount = part.itemCount
            if (position < offset + itemCount) {
                return if (part === activity.adapter) 1 else span
            }
            offset += itemCount
        }
        // A position past every part gets the full span.
        return span
    }
}
