/*
 * Shows articles as fixed-width poster cards, each with a cover image or an initial-letter
 * placeholder, a title, an optional byline and a reading-progress strip. The caller sets theme and
 * cardScale and passes lists to submit. Every bind resizes the card from cardScale before filling
 * it, so a new scale or theme shows only on rows that bind again. A tap hands that card's Article
 * to the constructor's callback.
 */
package app.welmevo.pocket.ui.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.databinding.ItemRecentBinding
import app.welmevo.pocket.ui.theme.PocketTheme

/** Poster cards: cover, title + byline, reading-progress strip. */
class RecentAdapter(private val onClick: (Article) -> Unit) :
    RecyclerView.Adapter<RecentAdapter.Holder>() {

    var theme: PocketTheme? = null
    /** Card scale; 1.0 = a 112 dp wide card. */
    var cardScale: Float = 1f
    private val items = mutableListOf<Article>()

    /**
     * Replaces the whole list and rebinds every card, with no diffing.
     */
    fun submit(list: List<Article>) { items.clear(); items += list; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(private val b: ItemRecentBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(a: Article) {
            applyScale()
            b.recentTitle.text = ArticleAdapter.displayTitle(a)

            // A blank byline falls through to the site name, and a blank site name hides the line.
            val by = a.byline?.takeIf { it.isNotBlank() } ?: a.siteName?.takeIf { it.isNotBlank() }
            if (by != null) {
                b.recentByline.text = by
                b.recentByline.visibility = View.VISIBLE
            } else {
                b.recentByline.visibility = View.GONE
            }

            // Real cover when the article has one; initial-letter fallback otherwise.
            val hasCover = !a.leadImageUrl.isNullOrBlank()
            b.recentCover.visibility = if (hasCover) View.VISIBLE else View.GONE
            b.recentCoverFallback.visibility = if (hasCover) View.GONE else View.VISIBLE
            // Both branches reset the cover, so a recycled card never keeps an earlier article's
            // image.
            if (hasCover) {
                ArticleAdapter.loadCover(b.recentCover, a.leadImageUrl)
            } else {
                ArticleAdapter.clearCover(b.recentCover)
                b.recentCoverFallback.text = (a.siteName ?: ArticleAdapter.displayTitle(a))
                    .take(1).uppercase()
            }

            val p = a.readingProgress
            // Only progress strictly between 2% and 98% shows a strip, and passing the first test
            // means p is not null.
            if ((p ?: 0.0) > 0.02 && p!! < 0.98) {
                b.recentProgress.visibility = View.VISIBLE
                // Width = progress fraction of the cover width, falling back to the card width.
                b.recentProgress.post {
                    // A hidden or not-yet-measured cover has width 0, so the card's width is used
                    // instead.
                    val base = (b.recentCover.width.takeIf { it > 0 }) ?: b.root.width
                    val lp = b.recentProgress.layoutParams
                    lp.width = (base * p).toInt()
                    b.recentProgress.layoutParams = lp
                }
            } else {
                b.recentProgress.visibility = View.GONE
            }

            // With no theme set, the cards keep the colours from their layout.
            theme?.let { t ->
                b.recentTitle.setTextColor(t.text)
                b.recentByline.setTextColor(t.textDim)
                b.recentCoverFallback.setBackgroundColor(t.surface)
                b.recentCoverFallback.setTextColor(t.rule)
                b.recentCover.setBackgroundColor(t.border)
                b.recentProgress.setBackgroundColor(t.rule)
            }
            b.root.setOnClickListener { onClick(a) }
        }

        /** Scales the card footprint off the base dp sizes. */
        private fun applyScale() {
            val density = b.root.resources.displayMetrics.density
            // For example, at density 2 and scale 1.5 the card is 112 × 1.5 × 2 = 336 px wide and
            // the cover 168 × 1.5 × 2 = 504 px tall.
            val cardW = (BASE_CARD_DP * cardScale * density).toInt()
            val coverH = (BASE_COVER_DP * cardScale * density).toInt()
            // A card not yet attached has no layout params, so new ones are made with the scaled
            // width and wrapped height.
            b.root.layoutParams = (b.root.layoutParams
                ?: ViewGroup.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                width = cardW
            }
            // The cover wrapper and the title/byline carry their own widths, so they are
            // scaled along with the card.
            (b.recentCover.parent as View).layoutParams =
                (b.recentCover.parent as View).layoutParams.apply {
                    width = cardW; height = coverH
                }
            b.recentTitle.layoutParams = b.recentTitle.layoutParams.apply { width = cardW }
            b.recentByline.layoutParams = b.recentByline.layoutParams.apply { width = cardW }
        }
    }

    private companion object {
        const val BASE_CARD_DP = 112f   // card width
        const val BASE_COVER_DP = 168f  // cover height
    }
}
