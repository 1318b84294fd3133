/*
 * Shows a list of Article items as either list rows or grid cells, chosen by the adapter-wide
 * mode, and diffs updates by article id. Each holder's bind fills its views from the Article and
 * from the shared pinnedIds, offlineIds and theme fields, then wires clicks and long-press menus
 * to the constructor callbacks. Cover images go through the companion's loadCover, which decodes
 * data: URLs inline and hands other URLs to Coil. Titles come from displayTitle, which falls back
 * to a name derived from the URL when the stored title looks unusable. Assigning mode, theme or
 * the id sets does not notify the adapter, so rows show new values only when they are next bound.
 */
package app.welmevo.pocket.ui.library

import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.welmevo.pocket.R
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.databinding.ItemArticleBinding
import app.welmevo.pocket.databinding.ItemArticleGridBinding
import app.welmevo.pocket.ui.theme.PocketTheme
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import java.net.URL
import java.net.URLDecoder

/**
 * Only onClick is required; every other action callback defaults to a no-op, so a caller can leave
 * out actions it does not support and their menu items or buttons then do nothing.
 */
class ArticleAdapter(
    private val onClick: (Article) -> Unit,
    private val onFavorite: (Article) -> Unit = {},
    private val onArchive: (Article) -> Unit = {},
    private val onDelete: (Article) -> Unit = {},
    private val onPin: (Article) -> Unit = {},
    private val onAddToCollection: (Article) -> Unit = {},
) : ListAdapter<Article, RecyclerView.ViewHolder>(DIFF) {

    companion object {
        // View types.
        private const val TYPE_LIST = 0
        private const val TYPE_GRID = 1

        /**
         * Two items count as the same row when their ids match. Their contents count as unchanged
         * when Article's equals says so, and only then is the rebind skipped.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Article>() {
            override fun areItemsTheSame(old: Article, new: Article) = old.id == new.id
            override fun areContentsTheSame(old: Article, new: Article) = old == new
        }

        /**
         * Cancels any Coil request bound to [iv] and clears its image.
         * [CoilUtils.dispose] cancels any in-flight request for that view.
         */
        fun clearCover(iv: ImageView) {
            // Disposing first stops a late Coil result from landing in the view after it has been
            // cleared or reused for another article.
            CoilUtils.dispose(iv)
            iv.setImageDrawable(null)
        }

        /**
         * Loads [url] into [iv]:
         *  - data: URLs are decoded synchronously
         *  - anything else goes through the Coil singleton
         */
        fun loadCover(iv: ImageView, url: String?) {
            // Cancel anything previously enqueued for this view.
            clearCover(iv)
            // The view has already been cleared above, so a null or blank url leaves it empty.
            if (url.isNullOrBlank()) return
            if (url.startsWith("data:")) {
                val comma = url.indexOf(',')
                // With no comma (-1) or a comma right after nothing (0) there is no payload, and
                // the view stays blank.
                if (comma <= 0) return
                // A bad Base64 payload throws and is caught here. Bytes that are not a decodable
                // image make decodeByteArray return null. Either way nothing is drawn.
                val bitmap = runCatching {
                    val b64 = url.substring(comma + 1)
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }.getOrNull()
                if (bitmap != null) iv.setImageBitmap(bitmap)
                return
            }
            // With no crossfade and no placeholder, the cleared view stays empty until Coil
            // delivers the image into it.
            val loader = Coil.imageLoader(iv.context)
            val req = ImageRequest.Builder(iv.context)
                .data(url)
                .target(iv)
                .crossfade(false)
                .placeholder(null)
                .build()
            loader.enqueue(req)
        }

        /**
         * Pick a sensible title for the row. HTML tags are stripped and
         * whitespace collapsed; if what remains is blank, looks like JSON,
         * a URL or script source, a title is derived from the article's
         * URL / site name instead.
         */
        fun displayTitle(a: Article): String {
            // Tags become spaces before whitespace is collapsed, so "<b>Hello</b>\n world" becomes
            // " Hello \n world", then " Hello world ", and after trimming "Hello world".
            val raw = (a.title ?: "").replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
            // The script check is anchored at the start, so these words only reject a title when
            // they begin it.
            val looksBad = raw.isBlank()
                || raw.startsWith("{")
                || raw.startsWith("[")
                || raw.startsWith("http://", ignoreCase = true)
                || raw.startsWith("https://", ignoreCase = true)
                || Regex("""^(self\.__next|window\.__|function\b|var\b)""").containsMatchIn(raw)
            if (!looksBad) return raw
            return humanize(a.url, a.siteName)
        }

        private fun humanize(url: String, siteName: String?): String {
            // With a blank url the site name is returned as it stands, even if it is itself blank.
            if (url.isBlank()) return siteName ?: "Untitled"
            // Local file:// imports: the decoded URI after the scheme, or the URI as it stands when
            // it does not decode (a bare "%").
            if (url.startsWith("file://")) {
                val tail = runCatching { URLDecoder.decode(
                    url.removePrefix("file://"),
                    "UTF-8",
                ) }.getOrDefault(url.removePrefix("file://"))
                // Strip a trailing extension.
                val stem = tail.replace(Regex("""\.[a-z0-9]+$""", RegexOption.IGNORE_CASE), "")
                return stem.ifBlank { "Untitled" }
            }
            return try {
                // URL throws for missing or unknown protocols, and URLDecoder can throw on bad
                // escapes. Both are caught below and give the site name, or the raw url.
                val u = URL(url)
                val host = u.host.removePrefix("www.")
                val segments = u.path.split("/").filter { it.isNotBlank() }
                val last = segments.lastOrNull().orEmpty()
                val slug = URLDecoder.decode(last, "UTF-8")
                    .replace(Regex("""\.[a-z0-9]+$""", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("""[-_]+"""), " ")
                    .replace(Regex("""\b\d{4,}\b"""), "")
                    .trim()
                when {
                    slug.length > 3 -> slug.split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
                    siteName != null -> siteName
                    else -> host
                }
            } catch (_: Exception) {
                siteName ?: url
            }
        }
    }

    // Ids checked at bind time. The long-press menu uses pinnedIds to pick the pin label, and
    // offlineIds controls the offline icon.
    var pinnedIds: Set<String> = emptySet()
    var offlineIds: Set<String> = emptySet()
    // When null, rows keep their layout colors, apart from the favorite star, which falls back to
    // the color resources.
    var theme: PocketTheme? = null

    /** "grid" or "list" (default). Drives [getItemViewType]. */
    var mode: String = "list"

    // The type depends only on mode, never on position, so all rows share one layout. Any value
    // other than "grid" gives the list layout.
    override fun getItemViewType(position: Int): Int =
        if (mode == "grid") TYPE_GRID else TYPE_LIST

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_GRID) {
            val binding = ItemArticleGridBinding.inflate(inflater, parent, false)
            return GridHolder(binding)
        }
        val binding = ItemArticleBinding.inflate(inflater, parent, false)
        return ListHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val a = getItem(position)
        when (holder) {
            is ListHolder -> holder.bind(a)
            is GridHolder -> holder.bind(a)
        }
    }

    /** Uppercased format tag — "DOC", "PDF", etc. */
    private fun kindLabel(kind: String?): String? = when (kind) {
        "doc", "pdf", "epub", "image", "video" -> kind.uppercase()
        else -> null
    }

    // Holders are recycled, so bind sets the visibility and text of every view it manages on each
    // call, so that nothing carries over from the previous article.
    inner class ListHolder(private val b: ItemArticleBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(a: Article) {
            b.articleTitle.text = displayTitle(a)
            // Without a non-blank site name the URL's host is shown. A URL that cannot be parsed
            // gives an empty label.
            b.articleSite.text = a.siteName?.takeIf { it.isNotBlank() }
                ?: runCatching { URL(a.url).host }.getOrNull().orEmpty()

            // Thumbnail only when there's a cover URL, nothing otherwise.
            val coverUrl = a.leadImageUrl
            // The thumbnail is hidden rather than left showing the previous article's cover.
            if (coverUrl.isNullOrBlank()) {
                b.articleThumb.visibility = View.GONE
                // Dispose any Coil job bound to the recycled view.
                clearCover(b.articleThumb)
            } else {
                b.articleThumb.visibility = View.VISIBLE
                loadCover(b.articleThumb, a.leadImageUrl)
            }

            // The offline marker is decided per bind from offlineIds, so an id added later appears
            // only after a rebind.
            b.articleOffline.visibility = if (a.id in offlineIds) View.VISIBLE else View.GONE
            b.articleFavorite.text = if (a.isFavorite) "★" else "☆"
            // Prefer the active PocketTheme; fall back to the color
            // resources if the theme is unset.
            b.articleFavorite.setTextColor(
                theme?.let { if (a.isFavorite) it.rule else it.textDim }
                    ?: b.root.context.getColor(
                        if (a.isFavorite) R.color.pocket_accent_alt else R.color.pocket_text_dim
                    ),
            )
            // The archive button shows a restore glyph for archived items and a check mark
            // otherwise. Either way the tap calls onArchive, and the caller decides what to do.
            b.articleArchive.text = if (a.archived) "↺" else "✓"

            // Format badge: kind chip for non-article rows.
            val label = kindLabel(a.kind)
            // kindLabel returns null for ordinary articles and unknown kinds, so the badge is
            // hidden for them.
            b.articleKindBadge.visibility = if (label == null) View.GONE else View.VISIBLE
            if (label != null) b.articleKindBadge.text = label

            // Repaint the per-row chrome to match the active theme; the
            // color resources are static.
            theme?.let { t ->
                b.root.setBackgroundColor(t.surface)
                b.articleTitle.setTextColor(t.text)
                b.articleSite.setTextColor(t.textDim)
                b.articleArchive.setTextColor(t.textDim)
                b.articleDelete.setTextColor(t.textDim)
                b.articleThumb.setBackgroundColor(t.border)
                b.articleKindBadge.setTextColor(t.bg)
                b.articleKindBadge.setBackgroundColor(t.rule)
            }
            // The offline icon is tinted to the theme's dim text color.
            theme?.let { t -> b.articleOffline.imageTintList = ColorStateList.valueOf(t.textDim) }

            b.root.setOnClickListener { onClick(a) }
            // Returning true consumes the long press so it does not also fire the row click.
            // Favorite, archive and delete have their own buttons in this layout, so the menu
            // offers only pin and add-to-collection.
            b.root.setOnLongClickListener { v ->
                val menu = PopupMenu(v.context, v)
                val pin = pinnedIds.contains(a.id)
                menu.menu.add(if (pin) "Remove from device" else "Keep on device")
                    .setOnMenuItemClickListener { onPin(a); true }
                menu.menu.add("Add to collection…")
                    .setOnMenuItemClickListener { onAddToCollection(a); true }
                menu.show()
                true
            }
            b.articleFavorite.setOnClickListener { onFavorite(a) }
            b.articleArchive.setOnClickListener { onArchive(a) }
            b.articleDelete.setOnClickListener { onDelete(a) }
        }
    }

    // The grid cell has no action buttons, so its long-press menu carries all five actions, with
    // labels toggled by the article's favorite, archived and pinned state.
    inner class GridHolder(private val b: ItemArticleGridBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(a: Article) {
            b.gridTitle.text = displayTitle(a)
            // Caption: byline, else site name.
            b.gridSub.text = a.byline?.takeIf { it.isNotBlank() }
                ?: a.siteName?.takeIf { it.isNotBlank() }
                ?: ""

            val coverUrl = a.leadImageUrl
            if (coverUrl.isNullOrBlank()) {
                // Show the big first-letter placeholder instead.
                b.gridCover.visibility = View.GONE
                b.gridCoverFallback.visibility = View.VISIBLE
                // Drop any Coil job left from the recycled cell.
                clearCover(b.gridCover)
                // The letter comes from the site name when it is non-null, even if blank, in which
                // case the text is empty. Otherwise it comes from the display title.
                b.gridCoverFallback.text = (a.siteName ?: displayTitle(a))
                    .firstOrNull()?.uppercase().orEmpty()
            } else {
                b.gridCover.visibility = View.VISIBLE
                b.gridCoverFallback.visibility = View.GONE
                loadCover(b.gridCover, a.leadImageUrl)
            }

            // Like the list row, the offline icon here reflects offlineIds as of this bind.
            b.gridOffline.visibility = if (a.id in offlineIds) View.VISIBLE else View.GONE

            val label = kindLabel(a.kind)
            b.gridKindBadge.visibility = if (label == null) View.GONE else View.VISIBLE
            if (label != null) b.gridKindBadge.text = label

            // Theme re-skin for grid mode.
            theme?.let { t ->
                b.gridTitle.setTextColor(t.text)
                b.gridSub.setTextColor(t.textDim)
                b.gridCover.setBackgroundColor(t.border)
                b.gridCoverFallback.setBackgroundColor(t.surface)
                b.gridCoverFallback.setTextColor(t.rule)
                b.gridKindBadge.setTextColor(t.bg)
                b.gridKindBadge.setBackgroundColor(t.rule)
            }

            b.root.setOnClickListener { onClick(a) }
            // Each item's handler calls its callback and returns true to mark the click handled.
            // The callback receives the Article captured at bind time.
            b.root.setOnLongClickListener { v ->
                val menu = PopupMenu(v.context, v)
                menu.menu.add(if (a.isFavorite) "Unfavorite" else "Favorite")
                    .setOnMenuItemClickListener { onFavorite(a); true }
                menu.menu.add(if (a.archived) "Unarchive" else "Archive")
                    .setOnMenuItemClickListener { onArchive(a); true }
                menu.menu.add(if (a.id in pinnedIds) "Remove from device" else "Keep on device")
                    .setOnMenuItemClickListener { onPin(a); true }
                menu.menu.add("Add to collection…")
                    .setOnMenuItemClickListener { onAddToCollection(a); true }
                menu.menu.add("Delete")
                    .setOnMenuItemClickListener { onDelete(a); true }
                menu.show()
                true
            }
        }
    }
}
