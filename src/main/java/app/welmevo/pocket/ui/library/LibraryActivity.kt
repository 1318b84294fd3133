package app.welmevo.pocket.ui.library

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.databinding.ActivityLibraryBinding
import app.welmevo.pocket.databinding.ViewLibraryHeaderBinding
import app.welmevo.pocket.ui.home.RECENT_KINDS
import app.welmevo.pocket.ui.login.LoginActivity
import app.welmevo.pocket.ui.reader.ReaderActivity
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.theme.PocketTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Best-effort memo of the cover lookups already attempted. Synchronized set. */
internal val coverAttempted: MutableSet<String> =
    java.util.Collections.synchronizedSet(mutableSetOf())

/** Grid columns for the S, M and L tile sizes. */
private val GRID_SPANS = mapOf("s" to 4, "m" to 3, "l" to 2)

/**
 * The main screen: the library of saved articles under its top bar. The header (counts, search,
 * filters, view toggle) is the recycler's first row, so it scrolls away with the list.
 */
class LibraryActivity : AppCompatActivity() {

    lateinit var binding: ActivityLibraryBinding
    lateinit var header: ViewLibraryHeaderBinding

    // Keep on device (it needs the offline download) and Add to collection (it needs the
    // collections dialog) stay no-ops until those come.
    val adapter = ArticleAdapter(
        onClick = { a -> openArticle(a) },
        onFavorite = { a -> lifecycleScope.launch(Dispatchers.IO) { toggleArticle(a.id, "favorite", this@LibraryActivity) } },
        onArchive = { a -> lifecycleScope.launch(Dispatchers.IO) { toggleArticle(a.id, "archived", this@LibraryActivity) } },
        onDelete = { a -> confirmDelete(a) },
    )

    /** The search text, trimmed; null when the field is empty. Set by [applyQuery]. */
    var currentQuery: String? = null

    private lateinit var concat: ConcatAdapter
    private lateinit var layoutManager: GridLayoutManager
    private var pocketTheme: PocketTheme? = null
    private val offline get() = PocketApp.get().offline
    private val viewPrefs by lazy { getSharedPreferences("library", MODE_PRIVATE) }

    /** "inbox", "archive" or "favorites". */
    private var filter = "inbox"

    /** A key of [RECENT_KINDS]; narrows the loaded list by article kind. */
    private var kindFilter = "all"

    /** The last list loaded for [filter], before the kind filter. */
    private var loaded: List<Article> = emptyList()
    private var refreshJob: Job? = null
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLibraryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        layoutManager = GridLayoutManager(this, 1)
        binding.libraryRecycler.layoutManager = layoutManager
        // Inflated against the recycler (which needs its layout manager for that) to get row layout params.
        header = ViewLibraryHeaderBinding.inflate(layoutInflater, binding.libraryRecycler, false)
        concat = ConcatAdapter(HeaderAdapter(header.root), adapter)
        binding.libraryRecycler.adapter = concat
        setViewMode(viewPrefs.getString("mode", "list") ?: "list", viewPrefs.getString("size", "m") ?: "m")

        binding.librarySwipe.setOnRefreshListener { libraryChanged(); refresh() }
        binding.librarySignOut.setOnClickListener { signOut() }
        wireUrlBar()

        header.filterInbox.setOnClickListener { setFilter("inbox") }
        header.filterArchived.setOnClickListener { setFilter("archive") }
        header.filterFavorites.setOnClickListener { setFilter("favorites") }
        header.filterType.setOnClickListener { showKindMenu() }
        header.librarySearchInput.doAfterTextChanged { text ->
            // Each keystroke cancels the previous wait, so only a pause in typing queries.
            searchJob?.cancel()
            searchJob = lifecycleScope.launch { applyQuery(text?.toString()?.trim()?.ifEmpty { null }) }
        }
        header.librarySearchClear.setOnClickListener { header.librarySearchInput.setText("") }
        header.libraryViewToggle.setOnClickListener {
            setViewMode(if (adapter.mode == "grid") "list" else "grid", viewPrefs.getString("size", "m") ?: "m")
        }
        header.sizeS.setOnClickListener { setViewMode("grid", "s") }
        header.sizeM.setOnClickListener { setViewMode("grid", "m") }
        header.sizeL.setOnClickListener { setViewMode("grid", "l") }

        val info = packageManager.getPackageInfo(packageName, 0)
        binding.libraryVersion.text = "v${info.versionName}"
        lifecycleScope.launch { showLatestVersion(PackageInfoCompat.getLongVersionCode(info), this@LibraryActivity, info) }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        // The reader may have changed the theme since this screen was last shown.
        applyTheme()
    }

    /**
     * Loads the list for the current filter and query. A full list (no query) is cached for the
     * filter; when the server can't be reached the cached list is shown instead.
     */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            val query = currentQuery
            val result = fetchArticleList(
                archived = when (filter) { "inbox" -> 0; "archive" -> 1; else -> null },
                favorites = if (filter == "favorites") 1 else null,
                q = query ?: "",
            )
            val list = result.getOrNull()?.articles
            if (list != null) {
                if (query == null) withContext(Dispatchers.IO) { cacheArticles(offline, this@LibraryActivity, list) }
                show(list)
            } else {
                withContext(Dispatchers.IO) { cachedIndex(offline, this@LibraryActivity) }?.let { show(it) }
            }
            binding.librarySwipe.isRefreshing = false
            loadArticleStats(this@LibraryActivity)
        }
    }

    /**
     * Called before the refresh that follows a change to the library: views that keep their own
     * copy of library data drop it here. This screen's list and counts reload in [refresh].
     */
    fun libraryChanged() {}

    /** The cache key of the current filter, also a file-name part. */
    fun filterKey(): String = filter

    private fun show(list: List<Article>) {
        loaded = list
        val kinds = RECENT_KINDS[kindFilter].orEmpty()
        val shown = if (kinds.isEmpty()) list else list.filter { it.kind in kinds }
        adapter.submitList(shown)
        header.libraryEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun setFilter(f: String) {
        filter = f
        paintTabs()
        refresh()
    }

    private fun showKindMenu() {
        val keys = RECENT_KINDS.keys.sortedBy { it != "all" }
        val menu = PopupMenu(this, header.filterType)
        keys.forEachIndexed { i, k -> menu.menu.add(Menu.NONE, i, i, kindLabel(k)) }
        menu.setOnMenuItemClickListener { item ->
            kindFilter = keys[item.itemId]
            header.filterType.text = "${kindLabel(kindFilter)} ▾"
            show(loaded)
            true
        }
        menu.show()
    }

    private fun kindLabel(key: String) = if (key == "all") "All types" else key.replaceFirstChar { it.uppercase() }

    /** Applies and keeps the list/grid [mode] and the grid tile [size] ("s", "m" or "l"). */
    private fun setViewMode(mode: String, size: String) {
        viewPrefs.edit().putString("mode", mode).putString("size", size).apply()
        val span = if (mode == "grid") GRID_SPANS.getValue(size) else 1
        adapter.mode = mode
        layoutManager.spanCount = span
        layoutManager.spanSizeLookup = LibraryActivitySpanSizeLookup(concat, this, span)
        header.libraryViewToggle.text = if (mode == "grid") "List" else "Grid"
        val sizes = mapOf("s" to header.sizeS, "m" to header.sizeM, "l" to header.sizeL)
        sizes.forEach { (key, button) ->
            button.visibility = if (mode == "grid") View.VISIBLE else View.GONE
            button.isSelected = key == size
        }
        paintTabs()
        // The view type of every row changes with the mode, which the list diff can't see.
        adapter.notifyDataSetChanged()
    }

    /** Paints the screen, header and rows in the reader's theme. */
    private fun applyTheme() {
        val t = PocketTheme.resolve(ReaderPrefs(this))
        pocketTheme = t
        binding.root.setBackgroundColor(t.bg)
        binding.libraryTopBar.setBackgroundColor(t.surface)
        binding.libraryTitle.setTextColor(t.text)
        binding.libraryVersion.setTextColor(t.textDim)
        binding.librarySignOut.setTextColor(t.link)
        val icons = ColorStateList.valueOf(t.text)
        listOf(binding.libraryAddToggle, binding.libraryUpload, binding.libraryNotes, binding.libraryCollections,
            binding.libraryLexicon, binding.libraryStorage, binding.libraryCustomize).forEach { it.imageTintList = icons }
        header.libraryCount.setTextColor(t.textDim)
        header.librarySearchBar.setBackgroundColor(t.surface)
        header.librarySearchInput.setTextColor(t.text)
        header.librarySearchInput.setHintTextColor(t.textDim)
        header.librarySearchClear.setTextColor(t.textDim)
        header.libraryViewToggle.setTextColor(t.link)
        header.libraryEmpty.setTextColor(t.textDim)
        paintTabs()
        adapter.theme = t
        adapter.notifyDataSetChanged()
    }

    /** The chosen filter tab and tile size in the theme's link colour, the others dimmed. */
    private fun paintTabs() {
        // The theme is first resolved in onResume, which paints the tabs then.
        val t = pocketTheme ?: return
        mapOf("inbox" to header.filterInbox, "archive" to header.filterArchived, "favorites" to header.filterFavorites)
            .forEach { (key, tab) -> tab.setTextColor(if (key == filter) t.link else t.textDim) }
        header.filterType.setTextColor(if (kindFilter == "all") t.textDim else t.link)
        listOf(header.sizeS, header.sizeM, header.sizeL).forEach { it.setTextColor(if (it.isSelected) t.link else t.textDim) }
    }

    /** Opens [a] in the reader. Notes open nothing yet. */
    private fun openArticle(a: Article) {
        if (a.kind == "note") return
        startActivity(Intent(this, ReaderActivity::class.java)
            .putExtra("article_id", a.id)
            .putExtra("title", a.title.orEmpty())
            .putExtra("kind", a.kind ?: "article"))
    }

    private fun confirmDelete(a: Article) {
        AlertDialog.Builder(this)
            .setMessage("Delete “${ArticleAdapter.displayTitle(a)}”?")
            .setPositiveButton("Delete") { _, _ -> lifecycleScope.launch { deleteArticle(a) } }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun signOut() {
        PocketApp.get().auth.clear()
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** Holds the pre-inflated header as the recycler's single first row. */
    private class HeaderAdapter(private val view: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(view) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }
}
