package app.welmevo.pocket.ui.home

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import app.welmevo.pocket.data.api.FeedHighlight
import app.welmevo.pocket.databinding.HomeBodyRowsBinding
import app.welmevo.pocket.databinding.HomeRowBinding
import app.welmevo.pocket.ui.theme.PocketTheme

/**
 * Resolves and renders the "highlights" widget body: pulls the user's recent highlights and
 * stamps them as theme-aware rows showing the quote with its source and relative time.
 * Tapping a row opens the article the highlight came from.
 */
internal class HighlightsBinder(
    private val adapter: HomeAdapter,
    private val widget: HomeWidget,
    private val holder: HomeAdapter.Holder,
    private val theme: PocketTheme?,
) {
    suspend fun bind() {
        // Five is the fallback count. Null means the load failed, shown apart from having none.
        val hl: List<FeedHighlight> = adapter.data.highlights(widget.int("count", 5)) ?: run {
            holder.message("Couldn’t load your highlights.")
            return
        }
        if (hl.isEmpty()) {
            holder.message("No highlights yet.")
        } else {
            val rows = HomeBodyRowsBinding.bind(holder.body)
            rows.rowsContainer.visibility = View.VISIBLE
            // Earlier rows are cleared first, or a rebind would append duplicates.
            rows.rowsContainer.removeAllViews()
            val inf = LayoutInflater.from(rows.rowsContainer.context)
            hl.forEach { h ->
                val rb = HomeRowBinding.inflate(inf, rows.rowsContainer, true)
                rb.root.orientation = LinearLayout.VERTICAL
                rb.rowTitle.text = h.text
                rb.rowSub.text = "${holder.sourceLine(h)} · ${HomeAdapter.relativeTime(h.createdAt)}"
                // With no theme, the layout's own text colors stay.
                theme?.let {
                    rb.rowTitle.setTextColor(it.text)
                    rb.rowSub.setTextColor(it.textDim)
                }
                // Highlights without an article get no listener, so tapping their row does
                // nothing.
                h.article?.let { a -> rb.root.setOnClickListener { adapter.callbacks.openArticle(a) } }
            }
        }
    }
}
