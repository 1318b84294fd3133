/*
 * Fills the Quote widget from a highlight. In daily mode a stored quote is reused unless refresh
 * is set; otherwise a random one is fetched and, when daily, written back through DailyQuote. With
 * no highlight at all it shows a prompt and hides the source.
 */
package app.welmevo.pocket.ui.home

import android.view.View

import app.welmevo.pocket.data.api.FeedHighlight
import app.welmevo.pocket.databinding.HomeBodyQuoteBinding

/** Quote — a random (or "daily", cached) highlight, opening its article. */
internal suspend fun HomeAdapter.Holder.bindQuote(
    adapter: HomeAdapter,
    w: HomeWidget,
    v: HomeBodyQuoteBinding,
    daily: Boolean,
    refresh: Boolean,
) {
    var h: FeedHighlight? =
        if (daily && !refresh) HomeAdapter.DailyQuote.read(v.root.context) else null
    if (h == null) {
        h = adapter.data.randomHighlight()
        if (h != null && daily) HomeAdapter.DailyQuote.write(v.root.context, h)
    }
    if (h == null) {
        v.quoteText.text = "Highlight something while you read and it will come back to you here."
        v.quoteSource.visibility = View.GONE
        return
    }
    v.quoteText.text = "“${h.text}”"
    // The note shows only when it is non-blank and the "note" option (default true) allows it.
    val note = h.note?.takeIf { it.isNotBlank() }?.takeIf { w.bool("note", true) }
    v.quoteNote.visibility = if (note != null) View.VISIBLE else View.GONE
    if (note != null) v.quoteNote.text = note
    v.quoteSource.visibility = View.VISIBLE
    v.quoteSource.text = sourceLine(h)
    h.article?.let { a -> v.root.setOnClickListener { adapter.callbacks.openArticle(a) } }
}
