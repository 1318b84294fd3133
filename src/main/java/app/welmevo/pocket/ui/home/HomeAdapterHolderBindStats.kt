/*
 * Fills the Stats widget with one inflated cell per library total, plus a highlight count when the
 * "highlights" option (default true) allows, or shows a message when stats fail. Theme colours and
 * panel tint apply only when a theme is given.
 */
package app.welmevo.pocket.ui.home

import android.view.LayoutInflater

import app.welmevo.pocket.databinding.HomeBodyFlowBinding
import app.welmevo.pocket.databinding.HomeStatBinding
import app.welmevo.pocket.ui.theme.PocketTheme

/**
 * Stats — library totals (inbox / archive / favourites) plus an optional highlight count,
 * one number per cell.
 */
internal suspend fun HomeAdapter.Holder.bindStats(adapter: HomeAdapter, w: HomeWidget, theme: PocketTheme?) {
    val s = adapter.data.stats() ?: return message("Couldn’t load your numbers.")
    val hl = if (w.bool("highlights", true)) adapter.data.highlights(100) else null
    val flow = HomeBodyFlowBinding.bind(body)
    // Cleared first so a rebind does not stack new cells after the old ones.
    flow.flowContainer.removeAllViews()
    val inflater = LayoutInflater.from(flow.root.context)
    val cells = buildList {
        add("Inbox" to s.inbox.toString())
        add("Archive" to s.archived.toString())
        add("Favourites" to s.favorites.toString())
        // Omitted when the fetch failed too; 100 is the request limit, so a full page shows
        // "100+".
        if (hl != null) add("Highlights" to if (hl.size >= 100) "100+" else hl.size.toString())
    }
    for ((label, value) in cells) {
        val cell = HomeStatBinding.inflate(inflater, flow.flowContainer, true)
        cell.statNum.text = value
        cell.statLabel.text = label
        if (theme != null) {
            cell.statNum.setTextColor(theme.link)
            cell.statLabel.setTextColor(theme.textDim)
            tintPanel(cell.root, theme)
        }
    }
}
