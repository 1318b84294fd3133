/*
 * Shows the home screen as a RecyclerView of widget cards. getItemViewType maps each widget's type
 * string to its index in TYPES, and onCreateViewHolder uses that index to inflate the matching
 * body layout inside a shared frame. Holder.bind paints the frame's title, action and edit bar,
 * then hands off to a per-type body binder. Bodies that load content first show "Loading…", then
 * launch a coroutine in the given scope and keep its Job in the holder, so a rebind or a recycle
 * cancels it. The shuffledUid flag and the DailyQuote preferences are the state the quote widget
 * shares across binds.
 */
package app.welmevo.pocket.ui.home

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.welmevo.pocket.R
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.FeedHighlight
import app.welmevo.pocket.databinding.HomeBodyClockBinding
import app.welmevo.pocket.databinding.HomeBodyDividerBinding
import app.welmevo.pocket.databinding.HomeBodyFlowBinding
import app.welmevo.pocket.databinding.HomeBodyGreetingBinding
import app.welmevo.pocket.databinding.HomeBodyIntentionBinding
import app.welmevo.pocket.databinding.HomeBodyQuoteBinding
import app.welmevo.pocket.databinding.HomeBodyRowsBinding
import app.welmevo.pocket.databinding.HomeBodyShelfBinding
import app.welmevo.pocket.databinding.HomeBodyTextBinding
import app.welmevo.pocket.databinding.HomeChipBinding
import app.welmevo.pocket.databinding.HomeRowBinding
import app.welmevo.pocket.databinding.HomeTileBinding
import app.welmevo.pocket.databinding.ItemHomeWidgetBinding
import app.welmevo.pocket.ui.library.ArticleAdapter
import app.welmevo.pocket.ui.library.RecentAdapter
import app.welmevo.pocket.ui.theme.PocketTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Renders the configurable Home as a list of widgets: each row is a frame
 * (title + action, optional edit bar) over a body view bound per widget type.
 * Bodies that load content do so in the given lifecycle scope.
 */
class HomeAdapter(
    private val scope: LifecycleCoroutineScope,
    /** The data source the widgets load their content from. */
    internal val data: HomeData,
    internal val callbacks: Callbacks
) : RecyclerView.Adapter<HomeAdapter.Holder>() {

    /** What a widget can ask of the hosting fragment. */
    interface Callbacks {
        /**
         * Read by paintFrame on every bind, so a change shows only once the rows are bound again.
         */
        val editing: Boolean
        /**
         * When null, every themed setter is skipped and the views keep the colours from their
         * layouts.
         */
        val theme: PocketTheme?
        fun openArticle(article: Article)

        /** The header action's id, or "quick:<key>" for a quick-links tile. */
        fun onWidgetAction(widget: HomeWidget, actionId: String)
        /**
         * The edit bar passes -1 for move up and +1 for move down.
         */
        fun onMove(widget: HomeWidget, delta: Int)
        fun onRemove(widget: HomeWidget)
        fun onToggle(widget: HomeWidget)
        fun onOptions(widget: HomeWidget)
        /** An option edited in place by the widget itself (the intention's text). */
        fun onOptionChanged(widget: HomeWidget, key: String, value: String)
    }

    /**
     * Replaced as a whole by submit; adapter positions index straight into this snapshot.
     */
    private var items = listOf<HomeWidget>()

    /** View type = the widget type's index in [TYPES]; the last slot is the unknown fallback. */
    override fun getItemViewType(position: Int): Int {
        // For example "quote" gives 9. A type missing from the list gives TYPES.size (15), which
        // TYPES.getOrNull turns into null in onCreateViewHolder, so that row gets the plain text
        // body.
        val i = TYPES.indexOf(items[position].type)
        return if (i >= 0) i else TYPES.size
    }

    /**
     * body is the view inflated for this holder's view type. The typed bindings in the binders
     * bind over it, so a holder only works for widgets whose type maps to the same view type.
     */
    inner class Holder(val frame: ItemHomeWidgetBinding, val body: View) :
        RecyclerView.ViewHolder(frame.root) {
        /** The widget's content job — cancelled on rebind and recycle. */
        var job: Job? = null

        @Suppress("LongMethod")
        fun bind(w: HomeWidget) {
            // Stops the previous widget's coroutine before anything new is bound, so a late result
            // can't write into views that now show another widget.
            job?.cancel()
            // A null def means the catalogue doesn't know the type; the frame is still painted,
            // with the raw type as its title.
            val def = HomeCatalogue.def(w.type)
            val theme = callbacks.theme
            paintFrame(w, def, theme)
            if (def == null) {
                message("“${w.type}” isn’t in this version of the app yet.")
                return
            }
            // A type that has a catalogue entry but no case here gets the generic "Nothing to
            // show." message.
            when (w.type) {
                "greeting" -> bindGreeting(w, theme)
                "intention" -> bindIntention(w, theme)
                "clock" -> bindClock(w, theme)
                "divider" -> bindDivider(w, theme)
                "continue" -> bindArticles(w, theme) { RecentArticlesLoader(this@HomeAdapter, w)() }
                "shelf" -> bindArticles(w, theme) { ShelfArticlesLoader(this@HomeAdapter, w)() }
                "notes" -> bindArticles(w, theme) { NotesArticlesLoader(this@HomeAdapter, w)() }
                "pinned" -> bindPinned(w, theme)
                "quote" -> bindQuote(w, theme)
                "highlights" -> bindHighlights(w, theme)
                "quick" -> bindQuick(w, theme)
                "stats" -> bindStats(w, theme)
                "collections" -> bindCollections(w, theme)
                "lexicon" -> bindLexicon(w, theme)
                "library" -> message("Your library list appears here.")
                else -> message("Nothing to show.")
            }
        }

        @Suppress("LongMethod", "CyclomaticComplexMethod")
        private fun paintFrame(w: HomeWidget, def: HomeCatalogue.Def?, theme: PocketTheme?) {
            // The title text falls back to the raw type string when there is no def.
            val showTitle = HomeCatalogue.showsTitle(w)
            frame.hwTitle.visibility = if (showTitle) View.VISIBLE else View.GONE
            frame.hwTitle.text = def?.titleFor(w) ?: w.type
            theme?.let { frame.hwTitle.setTextColor(it.textDim) }

            // Only the catalogue's first action is shown, and its id is what onWidgetAction
            // receives.
            val action = def?.actions?.firstOrNull()
            frame.hwAction.visibility = if (action != null) View.VISIBLE else View.GONE
            if (action != null) {
                frame.hwAction.text = action.label
                theme?.let { frame.hwAction.setTextColor(it.link) }
                frame.hwAction.setOnClickListener { callbacks.onWidgetAction(w, action.id) }
            }
            // The head row only shows when it has a title or an action.
            frame.hwHead.visibility = if (showTitle || action != null) View.VISIBLE else View.GONE

            // The edit-bar listeners are set only in edit mode. Outside it the bar is GONE, so
            // listeners left over from an earlier bind can't be reached.
            frame.hwEditbar.visibility = if (callbacks.editing) View.VISIBLE else View.GONE
            // Hidden cards dim in edit mode.
            frame.root.alpha = if (w.on || !callbacks.editing) 1f else 0.45f
            if (callbacks.editing) {
                frame.hwEditName.text = def?.name ?: w.type
                // The options button appears only when the def declares at least one option;
                // without a def it stays hidden.
                frame.hwOptions.visibility = if ((def?.options?.size ?: 0) > 0) View.VISIBLE else View.GONE
                frame.hwVisibility.setImageResource(
                    if (w.on) R.drawable.ic_home_hide else R.drawable.ic_home_show
                )
                // The description names what a tap will do: an on widget offers Hide, an off one
                // offers Show.
                frame.hwVisibility.contentDescription = if (w.on) "Hide" else "Show"
                frame.hwMoveUp.setOnClickListener { callbacks.onMove(w, -1) }
                frame.hwMoveDown.setOnClickListener { callbacks.onMove(w, 1) }
                frame.hwOptions.setOnClickListener { callbacks.onOptions(w) }
                frame.hwVisibility.setOnClickListener { callbacks.onToggle(w) }
                frame.hwRemove.setOnClickListener { callbacks.onRemove(w) }
                theme?.let { t ->
                    frame.hwEditbar.setBackgroundColor(t.surface)
                    frame.hwEditName.setTextColor(t.textDim)
                    // One tint from the theme's text colour is shared by all five edit buttons.
                    val tint = ColorStateList.valueOf(t.text)
                    listOf(frame.hwMoveUp, frame.hwMoveDown, frame.hwOptions, frame.hwVisibility, frame.hwRemove)
                        .forEach { it.imageTintList = tint }
                }
            }
        }

        /**
         * Works for any body. The text fallback body shows the message directly; other bodies put
         * it in their container. When a body has neither container, nothing is shown.
         */
        fun message(text: String) {
            // Plain-text bodies are the message view themselves.
            (body as? TextView)?.let {
                it.visibility = View.VISIBLE
                it.text = text
                callbacks.theme?.let { t -> it.setTextColor(t.textDim) }
                // This return leaves message itself, not just the let block.
                return
            }
            // Other bodies hide the shelf and show the message in their row
            // or flow container instead of the previous content.
            frame.root.findViewById<RecyclerView?>(R.id.shelf_recycler)?.visibility = View.GONE
            // The rows container is checked before the flow container.
            val rows =
                frame.root.findViewById<LinearLayout?>(R.id.rows_container)
                    ?: frame.root.findViewById(R.id.flow_container) ?: return
            rows.visibility = View.VISIBLE
            // Clears earlier rows, tiles or chips so that only the message remains.
            rows.removeAllViews()
            val msg = HomeBodyTextBinding.inflate(
                LayoutInflater.from(rows.context), rows, true
            )
            msg.homeMessage.text = text
            callbacks.theme?.let { msg.homeMessage.setTextColor(it.textDim) }
        }

        private fun bindClock(w: HomeWidget, theme: PocketTheme?) {
            val b = HomeBodyClockBinding.bind(body)
            theme?.let {
                b.clockTime.setTextColor(it.text)
                b.clockDate.setTextColor(it.textDim)
            }
            // The size option picks the text size in sp: "s" gives 30, "l" gives 60, and any other
            // value, including a missing one, gives 44.
            b.clockTime.textSize = when (w.str("size", "m")) {
                "s" -> 30f
                "l" -> 60f
                else -> 44f
            }
            val showDate = w.bool("date", true)
            b.clockDate.visibility = if (showDate) View.VISIBLE else View.GONE
            val seconds = w.bool("seconds", false)
            // For example, format "24" with seconds on gives "HH:mm:ss". The defaults (format
            // "12", no seconds) give "h:mm a", such as 2:05 PM.
            val pattern = when {
                w.str("format", "12") == "24" && seconds -> "HH:mm:ss"
                w.str("format", "12") == "24" -> "HH:mm"
                seconds -> "h:mm:ss a"
                else -> "h:mm a"
            }
            // Both formatters are built once per bind and reused on every tick. A
            // LifecycleCoroutineScope launches on the main thread, so the loop may set the text
            // views directly.
            val timeFmt = SimpleDateFormat(pattern, Locale.getDefault())
            val dateFmt = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
            // Updates the text views on each tick until the job is cancelled.
            job = scope.launch {
                while (true) {
                    val now = Date()
                    b.clockTime.text = timeFmt.format(now)
                    if (showDate) b.clockDate.text = dateFmt.format(now)
                    // Sleeps until the next whole second or minute of epoch time. For example, in
                    // minute mode with 42,300 ms past the minute, it waits 60,000 − 42,300 =
                    // 17,700 ms.
                    val step = if (seconds) 1_000L else 60_000L
                    delay(step - now.time % step)
                }
            }
        }

        private fun bindGreeting(w: HomeWidget, theme: PocketTheme?) {
            val b = HomeBodyGreetingBinding.bind(body)
            // HOUR_OF_DAY is 0–23 in the device's zone: 0–4 is night, 5–11 morning, 12–17
            // afternoon and 18–23 evening. For example, 17 gives Good afternoon.
            val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
            val part = when {
                hour < 5 -> "Good night"
                hour < 12 -> "Good morning"
                hour < 18 -> "Good afternoon"
                else -> "Good evening"
            }
            // A blank name leaves the greeting without a comma.
            val name = w.str("name").trim()
            b.greetingLine.text = if (name.isEmpty()) part else "$part, $name"
            b.greetingLine.textSize = when (w.str("size", "m")) {
                "s" -> 20f
                "l" -> 34f
                else -> 26f
            }
            val sub = w.str("sub").trim()
            b.greetingSub.visibility = if (sub.isEmpty()) View.GONE else View.VISIBLE
            b.greetingSub.text = sub
            theme?.let {
                b.greetingLine.setTextColor(it.text)
                b.greetingSub.setTextColor(it.textDim)
            }
        }

        /**
         * The in-place editable line. Its text isn't reset while it has focus;
         * losing focus or the IME action saves it.
         */
        private fun bindIntention(w: HomeWidget, theme: PocketTheme?) {
            val b = HomeBodyIntentionBinding.bind(body)
            b.intentionInput.hint = w.str("prompt").ifBlank { "What are you here for?" }
            // A rebind while the user is typing, such as one after onOptionChanged, would
            // otherwise replace their text with the stored value.
            if (!b.intentionInput.hasFocus()) {
                b.intentionInput.setText(w.str("text"))
            }
            theme?.let {
                b.intentionInput.setTextColor(it.text)
                b.intentionInput.setHintTextColor(it.textDim)
                b.intentionInput.setBackgroundColor(Color.TRANSPARENT)
            }
            // Each bind replaces both listeners, so a save always goes to the widget currently
            // bound.
            b.intentionInput.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) callbacks.onOptionChanged(w, "text", b.intentionInput.text.toString())
            }
            // Returning true consumes the action. clearFocus then also runs the focus listener
            // above, which reports the same text again.
            b.intentionInput.setOnEditorActionListener { v, _, _ ->
                callbacks.onOptionChanged(w, "text", b.intentionInput.text.toString())
                v.clearFocus()
                true
            }
        }

        private fun bindDivider(w: HomeWidget, theme: PocketTheme?) {
            val b = HomeBodyDividerBinding.bind(body)
            val label = w.str("label").trim()
            b.dividerLabel.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
            b.dividerLabel.text = label
            val rule = w.bool("rule", true)
            // INVISIBLE keeps the rules' space, so the label stays in place when they are hidden.
            val ruleVis = if (rule) View.VISIBLE else View.INVISIBLE
            b.dividerRuleStart.visibility = ruleVis
            b.dividerRuleEnd.visibility = ruleVis
            theme?.let {
                b.dividerLabel.setTextColor(it.textDim)
                b.dividerRuleStart.setBackgroundColor(it.border)
                b.dividerRuleEnd.setBackgroundColor(it.border)
            }
            // Vertical padding in dp, picked by the `space` option.
            val dp = when (w.str("space", "m")) {
                "s" -> 3
                "l" -> 20
                else -> 9
            }
            // Converts the dp value to pixels. For example, "l" on a density of 2.0 gives 40 px at
            // the top and the bottom.
            val pad = (dp * b.root.resources.displayMetrics.density).toInt()
            b.root.setPadding(0, pad, 0, pad)
        }

        private fun bindArticles(
            w: HomeWidget,
            theme: PocketTheme?,
            load: suspend () -> List<Article>?
        ) {
            // The placeholder goes up at once; the coroutine replaces it when the load finishes.
            message("Loading…")
            // withContext(Dispatchers.IO) runs the loader off the main thread, while
            // ArticlesBinder itself runs in the launching scope.
            job = scope.launch { ArticlesBinder(this@Holder, w, theme).bind { withContext(Dispatchers.IO) { load() } } }
        }

        @Suppress("ReturnCount")
        private fun bindPinned(w: HomeWidget, theme: PocketTheme?) {
            // With no ids, no coroutine is launched and job still points at the one cancelled in
            // bind.
            val ids = w.strings("ids")
            if (ids.isEmpty()) {
                message("Nothing pinned yet — use Choose to pick a few.")
                return
            }
            message("Loading…")
            // The binder in HomeAdapterHolderBindPinned.kt (the member takes two arguments).
            job = scope.launch { bindPinned(this@HomeAdapter, w, theme, ids) }
        }

        /**
         * The else case covers every other type, for example shelf and pinned.
         */
        fun emptyTextFor(w: HomeWidget): String = when (w.type) {
            "continue" -> "Nothing opened yet — start something and it will wait for you here."
            "notes" -> "No notes yet."
            else -> "Nothing here yet."
        }

        /** Shows [rows] as a horizontal shelf or as a list, by the `layout` option. */
        fun showArticles(w: HomeWidget, theme: PocketTheme?, rows: List<Article>) {
            val shelf = frame.root.findViewById<RecyclerView?>(R.id.shelf_recycler)
            val list = frame.root.findViewById<LinearLayout?>(R.id.rows_container)
            // Notes and pinned items default to a list, everything else to a shelf.
            val listDefault = if (w.type == "notes" || w.type == "pinned") "list" else "shelf"
            // Any layout value other than "shelf" means the list. For example, a notes widget with
            // no layout option shows rows, and a shelf widget set to "list" does too.
            val shelfVis = w.str("layout", listDefault) == "shelf"
            shelf?.visibility = if (shelfVis) View.VISIBLE else View.GONE
            list?.visibility = if (shelfVis) View.GONE else View.VISIBLE
            if (shelfVis && shelf != null) {
                // The recycler keeps its adapter across binds; the horizontal layout manager and
                // the click wiring are set up only the first time.
                val adapter = shelf.adapter as? RecentAdapter
                    ?: RecentAdapter { callbacks.openArticle(it) }.also { a ->
                        shelf.layoutManager = LinearLayoutManager(shelf.context, RecyclerView.HORIZONTAL, false)
                        shelf.adapter = a
                    }
                adapter.theme = theme
                // The size option scales the cards: 0.75 for "s", 1.25 for "l", and 1.0 otherwise.
                adapter.cardScale =
                    when (w.str("size", "m")) {
                        "s" -> 0.75f
                        "l" -> 1.25f
                        else -> 1.0f
                    }
                adapter.submit(rows)
                // Returns so that the row list, now hidden, isn't filled as well.
                return
            }
            val rowsHere = list ?: return
            // Clears the "Loading…" message or the rows from an earlier bind.
            rowsHere.removeAllViews()
            val inflater = LayoutInflater.from(rowsHere.context)
            for (article in rows) {
                val row = HomeRowBinding.inflate(inflater, rowsHere, true)
                row.rowTitle.text = ArticleAdapter.displayTitle(article)
                // Notes show their age instead of source and reading time.
                row.rowSub.text = if (w.type == "notes") {
                    // updatedAt is preferred; if both timestamps are null, relativeTime returns
                    // blank.
                    relativeTime(article.updatedAt ?: article.createdAt)
                } else {
                    // Uses the site name, or the byline when the site name is blank, plus the
                    // reading time. For example, a blank site, byline "A" and reading time 7 give
                    // "A · 7 min"; with all three missing the line is empty.
                    listOfNotNull(
                        article.siteName?.takeIf { it.isNotBlank() } ?: article.byline?.takeIf { it.isNotBlank() },
                        article.readingTime?.let { "$it min" }
                    ).joinToString(" · ")
                }
                theme?.let {
                    row.rowTitle.setTextColor(it.text)
                    row.rowSub.setTextColor(it.textDim)
                }
                row.root.setOnClickListener { callbacks.openArticle(article) }
            }
        }

        private fun bindQuote(w: HomeWidget, theme: PocketTheme?) {
            val b = HomeBodyQuoteBinding.bind(body)
            theme?.let {
                b.quoteCard.setBackgroundColor(it.surface)
                b.quoteRule.setBackgroundColor(it.rule)
                b.quoteText.setTextColor(it.text)
                b.quoteNote.setTextColor(it.textDim)
                b.quoteSource.setTextColor(it.textDim)
            }
            // Resets the placeholders so that a recycled card doesn't show the previous quote
            // while the new one loads.
            b.quoteText.text = "…"
            b.quoteNote.visibility = View.GONE
            b.quoteSource.text = ""
            // The binder sets it again only for a highlight with an article.
            b.root.setOnClickListener(null)
            // Any mode other than "daily", including a missing one, loads as usual.
            val daily = w.str("mode", "load") == "daily"
            // One-shot: a shuffle applies to this bind only, so a later,
            // unrelated rebind doesn't shuffle again.
            val shuffle = shuffledUid == w.uid
            // Read and clear: only the first bind after shuffledUid is set sees shuffle as true.
            if (shuffle) shuffledUid = null
            // The binder in HomeAdapterHolderBindQuote.kt; it honours the note option too.
            job = scope.launch { bindQuote(this@HomeAdapter, w, b, daily, shuffle) }
        }

        private fun bindHighlights(w: HomeWidget, theme: PocketTheme?) {
            message("Loading…")
            job = scope.launch { HighlightsBinder(this@HomeAdapter, w, this@Holder, theme).bind() }
        }

        /**
         * With no article it returns "Your library". Otherwise it joins the title with the byline,
         * or with the site name when the byline is blank. This is the reverse of the order used in
         * showArticles.
         */
        fun sourceLine(h: FeedHighlight): String {
            val a = h.article ?: return "Your library"
            val by = a.byline?.takeIf { it.isNotBlank() } ?: a.siteName?.takeIf { it.isNotBlank() }
            return listOfNotNull(ArticleAdapter.displayTitle(a), by).joinToString(" · ")
        }

        private fun bindQuick(w: HomeWidget, theme: PocketTheme?) {
            val b = HomeBodyFlowBinding.bind(body)
            b.flowContainer.removeAllViews()
            val inflater = LayoutInflater.from(b.root.context)
            // Each triple is an option key, a label and an icon. The filter defaults save, upload
            // and note to on, while the other three appear only when their option is set to true.
            val actions = listOf(
                Triple("save", "Save a link", R.drawable.ic_home_plus),
                Triple("upload", "Upload", R.drawable.ic_home_upload),
                Triple("note", "New note", R.drawable.ic_home_note),
                Triple("collections", "Collections", R.drawable.ic_home_folder),
                Triple("lexicon", "Lexicon", R.drawable.ic_home_search),
                Triple("settings", "Storage", R.drawable.ic_home_settings)
            ).filter { (key, _, _) -> w.bool(key, key == "save" || key == "upload" || key == "note") }
            // When every action is switched off, the message goes into the flow container instead
            // of tiles.
            if (actions.isEmpty()) {
                message("No actions selected.")
                return
            }
            actions.forEach { (key, label, icon) ->
                val tile = HomeTileBinding.inflate(inflater, b.flowContainer, true)
                tile.tileLabel.text = label
                tile.tileIcon.setImageResource(icon)
                theme?.let {
                    tile.tileLabel.setTextColor(it.text)
                    tile.tileIcon.imageTintList = ColorStateList.valueOf(it.link)
                    tintPanel(tile.root, it)
                }
                // The key is prefixed, for example "quick:note", so that onWidgetAction can tell
                // tiles apart from the header action.
                tile.root.setOnClickListener { callbacks.onWidgetAction(w, "quick:$key") }
            }
        }

        private fun bindStats(w: HomeWidget, theme: PocketTheme?) {
            message("Loading…")
            // The binders in HomeAdapterHolderBindStats.kt, CollectionsBinder.kt and
            // HomeAdapterHolderBindLexicon.kt, which match HomeData.
            job = scope.launch { bindStats(this@HomeAdapter, w, theme) }
        }

        private fun bindCollections(w: HomeWidget, theme: PocketTheme?) {
            message("Loading…")
            job = scope.launch { CollectionsBinder(this@HomeAdapter, this@Holder, theme, w).bind() }
        }

        private fun bindLexicon(w: HomeWidget, theme: PocketTheme?) {
            message("Loading…")
            job = scope.launch { bindLexicon(this@HomeAdapter, w, theme) }
        }

        /** A row of chips in the flow container; tapping any of them calls [onTap]. */
        fun chips(theme: PocketTheme?, labels: List<String>, onTap: () -> Unit) {
            // The chips replace whatever the flow container held. Every chip calls the same onTap,
            // which isn't told which label was tapped.
            val b = HomeBodyFlowBinding.bind(body)
            b.flowContainer.removeAllViews()
            val inflater = LayoutInflater.from(b.root.context)
            labels.forEach { label ->
                val chip = HomeChipBinding.inflate(inflater, b.flowContainer, true)
                chip.chipLabel.text = label
                theme?.let {
                    chip.chipLabel.setTextColor(it.text)
                    tintPanel(chip.chipLabel, it)
                }
                chip.chipLabel.setOnClickListener { onTap() }
            }
        }

        /**
         * Only GradientDrawable backgrounds are tinted; other views are left unchanged.
         */
        fun tintPanel(view: View, theme: PocketTheme) {
            val bg = view.background as? GradientDrawable ?: return
            // mutate gives this view its own drawable state, so the new colours don't reach other
            // views built from the same resource.
            val tinted = bg.mutate() as GradientDrawable
            tinted.setColor(theme.surface)
            // The stroke width is the density rounded down, at least 1 px, or about 1 dp. For
            // example, a density of 2.75 gives 2 px.
            tinted.setStroke(
                (view.resources.displayMetrics.density).toInt().coerceAtLeast(1),
                theme.border
            )
            view.background = tinted
        }
    }

    /** Swap in a fresh snapshot of the widgets. */
    fun submit(widgets: List<HomeWidget>) {
        // Rebinds every visible row, which cancels and restarts each row's job, including the
        // clock loops and the loads.
        items = widgets
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val frame = ItemHomeWidgetBinding.inflate(inflater, parent, false)
        // An index outside TYPES gives null and so the text body. "library" has no case here and
        // falls to the text body too, which message() fills directly.
        val body: View = when (TYPES.getOrNull(viewType)) {
            "clock" -> HomeBodyClockBinding.inflate(inflater, frame.hwBody, true).root
            "greeting" -> HomeBodyGreetingBinding.inflate(inflater, frame.hwBody, true).root
            "intention" -> HomeBodyIntentionBinding.inflate(inflater, frame.hwBody, true).root
            "quick" -> HomeBodyFlowBinding.inflate(inflater, frame.hwBody, true).root
            "collections" -> HomeBodyFlowBinding.inflate(inflater, frame.hwBody, true).root
            "lexicon" -> HomeBodyFlowBinding.inflate(inflater, frame.hwBody, true).root
            "stats" -> HomeBodyFlowBinding.inflate(inflater, frame.hwBody, true).root
            "quote" -> HomeBodyQuoteBinding.inflate(inflater, frame.hwBody, true).root
            "highlights" -> HomeBodyRowsBinding.inflate(inflater, frame.hwBody, true).root
            "pinned", "continue", "shelf", "notes" -> {
                // The shelf recycler and the list rows share one box;
                // showArticles picks which of the two is visible.
                val holder = LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                    // Full width, height of the visible child.
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                // The shelf sits above the rows. Both are inflated into the manually built box,
                // which is then added to the frame's body slot itself.
                HomeBodyShelfBinding.inflate(inflater, holder, true)
                HomeBodyRowsBinding.inflate(inflater, holder, true)
                frame.hwBody.addView(holder)
                holder
            }
            "divider" -> HomeBodyDividerBinding.inflate(inflater, frame.hwBody, true).root
            else -> HomeBodyTextBinding.inflate(inflater, frame.hwBody, true).root
        }
        // The frame's root becomes the item view, and the body is kept for the binders.
        return Holder(frame, body)
    }

    /**
     * Each bind reads the current snapshot, so a position must come from the items last submitted.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    /** Uid of the quote widget whose next bind picks a fresh quote; cleared once read. */
    var shuffledUid: String? = null

    /**
     * Stops the content coroutine, for example a clock loop, once the row leaves the screen, and
     * drops the reference.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.job?.cancel()
        holder.job = null
    }

    companion object {
        /** Distinct body types (plus the unknown fallback at the end). */
        private val TYPES = listOf(
            "clock", "greeting", "intention", "divider",
            "library", "continue", "shelf", "pinned", "notes",
            "quote", "highlights", "quick", "stats",
            "collections", "lexicon"
        )

        /** "2d ago" for an ISO timestamp; blank when missing or unparseable. */
        fun relativeTime(iso: String?): String {
            // A null or blank timestamp gives an empty string.
            if (iso.isNullOrBlank()) return ""
            // The pattern requires milliseconds and a zone designator, read as UTC. A timestamp
            // without fractional seconds fails to parse and gives blank.
            val then = runCatching {
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US
                ).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso)
            }.getOrNull()?.time ?: return ""
            // Whole minutes elapsed. For example, 150 gives "2h ago" and 3000 gives "2d ago" (3000
            // / 1440). From 10,080 minutes (7 days) on, the date is shown as day and month. A
            // timestamp in the future gives a negative value and so "just now".
            val m = ((System.currentTimeMillis() - then) / 60000).toInt()
            return when {
                m < 1 -> "just now"
                m < 60 -> "${m}m ago"
                m < 1440 -> "${m / 60}h ago"
                m < 10080 -> "${m / 1440}d ago"
                else -> SimpleDateFormat("d MMM", Locale.getDefault())
                    .format(Date(then))
            }
        }
    }

    /**
     * The `quote` widget's daily pick, stored with the date it was picked so
     * the same quote shows for the rest of that day.
     */
    internal object DailyQuote {
        /**
         * Name of the SharedPreferences file that holds the day and the serialized highlight.
         */
        private const val PREFS = "home-quote"

        fun read(context: Context): FeedHighlight? {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing day, or one that isn't today, gives null, so the caller has to pick a new
            // quote.
            if (p.getString("day", null) != today()) return null
            val raw = p.getString("highlight", null) ?: return null
            return runCatching {
                // ignoreUnknownKeys lets stored JSON with extra fields still decode; any decode
                // error gives null.
                Json { ignoreUnknownKeys = true }.decodeFromString(FeedHighlight.serializer(), raw)
            }.getOrNull()
        }

        fun write(context: Context, h: FeedHighlight) {
            val raw = runCatching {
                // If encoding fails, nothing is written and the previous entry stays.
                Json { encodeDefaults = true }.encodeToString(FeedHighlight.serializer(), h)
            }.getOrNull() ?: return
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("day", today()).putString("highlight", raw).apply()
        }

        /**
         * The local date in the device's zone, formatted with Locale.US so the stored string
         * doesn't depend on the user's locale.
         */
        private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }
}
