package app.welmevo.pocket.ui.library

import android.content.Intent
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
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
import app.welmevo.pocket.data.api.LexiconEntry
import app.welmevo.pocket.data.api.PocketCollection
import app.welmevo.pocket.databinding.ActivityLibraryBinding
import app.welmevo.pocket.databinding.ViewLibraryHeaderBinding
import app.welmevo.pocket.ui.home.RECENT_KINDS
import app.welmevo.pocket.ui.login.LoginActivity
import app.welmevo.pocket.ui.reader.ReaderActivity
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.theme.PocketTheme
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Best-effort memo of the cover lookups already attempted. Synchronized set. */
internal val coverAttempted: MutableSet<String> =
    Collections.synchronizedSet(mutableSetOf())

/** Grid columns for the S, M and L tile sizes. */
private val GRID_SPANS = mapOf("s" to 4, "m" to 3, "l" to 2)

/**
 * The main screen: the library of saved articles under its top bar. The header (counts, search,
 * filters, view toggle) is the recycler's first row, so it scrolls away with the list.
 */
class LibraryActivity : AppCompatActivity() {

    lateinit var binding: ActivityLibraryBinding
    lateinit var header: ViewLibraryHeaderBinding

    val adapter = ArticleAdapter(
        onClick = { a -> openArticle(a) },
        onFavorite = { a -> lifecycleScope.launch(Dispatchers.IO) { toggleArticle(a.id, "favorite", this@LibraryActivity) } },
        onArchive = { a -> lifecycleScope.launch(Dispatchers.IO) { toggleArticle(a.id, "archived", this@LibraryActivity) } },
        onDelete = { a -> confirmDelete(a) },
        onAddToCollection = { a -> showAddToCollection(a) },
        onPin = { a -> lifecycleScope.launch(Dispatchers.IO) { togglePin(offline, a, this@LibraryActivity) } },
    )

    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) lifecycleScope.launch { uploadPickedFilesLoop(uris, uris.size) }
    }

    /** The search text, trimmed; null when the field is empty. Set by [applyQuery]. */
    var currentQuery: String? = null

    /** Reads and writes the word list cached on the device. */
    val lexiconJson = Json { ignoreUnknownKeys = true }

    private lateinit var concat: ConcatAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var home: LibraryHome
    internal var pocketTheme: PocketTheme? = null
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

    /** Set after the first onResume: a later one is a return from another screen. */
    private var resumedBefore = false

    /** The word list last shown, and the rows of the open word-list dialog (null when it is closed). */
    private var lexicon: List<LexiconEntry> = emptyList()
    private var lexiconRows: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLibraryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        layoutManager = GridLayoutManager(this, 1)
        binding.libraryRecycler.layoutManager = layoutManager
        // Inflated against the recycler (which needs its layout manager for that) to get row layout params.
        header = ViewLibraryHeaderBinding.inflate(layoutInflater, binding.libraryRecycler, false)
        home = LibraryHome(this)
        concat = home.concat(HeaderAdapter(header.root), adapter)
        binding.libraryRecycler.adapter = concat
        setViewMode(viewPrefs.getString("mode", "list") ?: "list", viewPrefs.getString("size", "m") ?: "m")

        binding.librarySwipe.setOnRefreshListener { libraryChanged(); refresh() }
        binding.librarySignOut.setOnClickListener { signOut() }
        binding.libraryNotes.setOnClickListener { newNote() }
        binding.libraryCollections.setOnClickListener { lifecycleScope.launch { openCollectionsDialog(this@LibraryActivity) } }
        binding.libraryLexicon.setOnClickListener { showLexiconDialog() }
        binding.libraryCustomize.setOnClickListener { home.setEditing(true) }
        binding.libraryStorage.setOnClickListener {
            lifecycleScope.launch { StorageDialogLoader(offline, this@LibraryActivity).load() }
        }
        binding.libraryUpload.setOnClickListener { pickFiles.launch(arrayOf("application/pdf", "application/epub+zip", "image/*")) }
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
        // Another screen may have saved, changed or made articles (a page, a note): reload as a pull does.
        if (resumedBefore) { libraryChanged(); refresh() }
        resumedBefore = true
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
                backfillCovers(list)
            } else {
                // No copy kept for this tab: an empty list, not the rows of the tab shown before.
                show(withContext(Dispatchers.IO) { cachedIndex(offline, this@LibraryActivity) }.orEmpty())
            }
            binding.librarySwipe.isRefreshing = false
            loadArticleStats(this@LibraryActivity)
            refreshOfflineBadges()
        }
    }

    /** Re-reads which articles are kept on the device and pinned, and repaints their badges. */
    fun refreshOfflineBadges() {
        lifecycleScope.launch {
            val (downloaded, pinned) = withContext(Dispatchers.IO) { loadOfflineBadgeIds(offline) }
            adapter.offlineIds = downloaded
            adapter.pinnedIds = pinned
            // The list diff ignores these sets, so only a full notify rebinds the rows.
            adapter.notifyDataSetChanged()
        }
    }

    /** The collections with their article counts; New adds one, a row offers Rename and Delete. */
    suspend fun showCollectionsDialog() {
        val cols = loadCollections(PocketApp.get().api.pocket)
        if (cols == null) {
            Toast.makeText(this, "Couldn't load collections", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Collections")
            .setPositiveButton("New collection…") { _, _ ->
                promptName("New collection", "") { name ->
                    lifecycleScope.launch {
                        saveNewCollection(name, this@LibraryActivity) { lifecycleScope.launch { showCollectionsDialog() } }
                    }
                }
            }
            .setNegativeButton("Close", null)
        if (cols.isEmpty()) dialog.setMessage("No collections yet.")
        else dialog.setItems(cols.map { "${it.name} (${it.itemCount})" }.toTypedArray()) { _, i -> showCollectionActions(cols[i]) }
        dialog.show()
    }

    private fun showCollectionActions(col: PocketCollection) {
        AlertDialog.Builder(this)
            .setTitle(col.name)
            .setItems(arrayOf("Rename", "Delete")) { _, which ->
                if (which == 0) promptName("Rename collection", col.name) { name ->
                    lifecycleScope.launch { renameCollection(col, name, this@LibraryActivity) }
                } else AlertDialog.Builder(this)
                    .setMessage("Delete the collection “${col.name}”? Its articles stay in your library.")
                    .setPositiveButton("Delete") { _, _ -> lifecycleScope.launch { DeleteCollectionAction(col, this@LibraryActivity).run() } }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            .show()
    }

    /** Asks for a collection name; [onName] gets it trimmed, unless it is empty. */
    private fun promptName(title: String, initial: String, onName: (String) -> Unit) {
        val input = EditText(this).apply { setText(initial); setSingleLine() }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("Save") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onName) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** The collections, ticked where [a] is in them; each tick or untick goes to the server at once. */
    private fun showAddToCollection(a: Article) {
        lifecycleScope.launch {
            val api = PocketApp.get().api.pocket
            val cols = loadCollections(api)
            if (cols == null) {
                Toast.makeText(this@LibraryActivity, "Couldn't load collections", Toast.LENGTH_SHORT).show()
                return@launch
            }
            AlertDialog.Builder(this@LibraryActivity)
                .setTitle("Add to collection")
                .setMultiChoiceItems(cols.map { it.name }.toTypedArray(), checkedCollections(cols, api, a)) { _, i, isChecked ->
                    lifecycleScope.launch { updateCollectionItem(isChecked, api, cols[i], a, this@LibraryActivity) }
                }
                .setNeutralButton("New collection…") { _, _ ->
                    promptName("New collection", "") { name ->
                        lifecycleScope.launch { saveNewCollection(name, this@LibraryActivity) { showAddToCollection(a) } }
                    }
                }
                .setPositiveButton("Done", null)
                .show()
        }
    }

    /** Shows the word list cached on the device at once, then the server's, which is cached in turn. */
    internal fun showLexiconDialog() {
        val pad = (20 * resources.displayMetrics.density).toInt()
        val rows = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        lexiconRows = rows
        AlertDialog.Builder(this)
            .setTitle("Word list")
            .setView(ScrollView(this).apply { addView(rows) })
            .setPositiveButton("Close", null)
            // The listener runs later than dismiss(), maybe after the next dialog opened.
            .setOnDismissListener { if (lexiconRows === rows) lexiconRows = null }
            .show()
        lifecycleScope.launch {
            CachedLexiconLoader(this@LibraryActivity)()?.let { showLexicon(it) }
            FetchLexiconAction()().onSuccess { list ->
                withContext(Dispatchers.IO) { CacheLexiconAction(offline, this@LibraryActivity, list).run() }
                showLexicon(list)
            }
        }
    }

    private fun showLexicon(list: List<LexiconEntry>) {
        lexicon = list
        val rows = lexiconRows ?: return
        rows.removeAllViews()
        if (list.isEmpty()) rows.addView(TextView(this).apply { text = "No saved words yet." })
        for (e in list) rows.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@LibraryActivity).apply {
                val d = e.data
                text = listOfNotNull(d.headword ?: e.term, d.partOfSpeech?.let { "($it)" }).joinToString(" ") +
                    (d.translation ?: d.senses.firstOrNull())?.let { "\n$it" }.orEmpty()
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(Button(this@LibraryActivity, null, android.R.attr.borderlessButtonStyle).apply {
                text = "Delete"
                setOnClickListener { lifecycleScope.launch { DeleteLexiconAction(e.id, this@LibraryActivity).run() } }
            })
        })
    }

    /** The word list cached on the device; null when none is (which differs from an empty list). */
    suspend fun getCachedLexicon(): List<LexiconEntry>? = withContext(Dispatchers.IO) {
        offline.getRawIndex("lexicon")?.let { raw ->
            runCatching { lexiconJson.decodeFromString(ListSerializer(LexiconEntry.serializer()), raw) }.getOrNull()
        }
    }

    /** Drops entry [id] from the word list shown and cached, once its delete was sent or queued. */
    suspend fun removeFromCachedLexicon(id: String) {
        val list = lexicon.filter { it.id != id }
        withContext(Dispatchers.IO) { CacheLexiconAction(offline, this@LibraryActivity, list).run() }
        showLexicon(list)
    }

    /** Lets the user pick how long opened articles stay cached; "never" keeps only pinned ones. */
    fun showCacheWindowDialog() {
        val days = intArrayOf(0, 7, 30, 90, 365)
        AlertDialog.Builder(this)
            .setTitle("Auto-cache window")
            .setSingleChoiceItems(days.map { if (it == 0) "Never (pinned only)" else "$it days" }.toTypedArray(),
                days.indexOf(offline.cacheWindowDays)) { d, i ->
                offline.cacheWindowDays = days[i]
                d.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Draws a cover for each listed PDF that lacks one, once a run; a PDF is fetched for it only off metered networks. */
    private fun backfillCovers(list: List<Article>) {
        val todo = list.filter { it.kind == "pdf" && it.leadImageUrl.isNullOrBlank() && it.id !in coverAttempted }
        if (todo.isEmpty()) return
        val metered = getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: true
        lifecycleScope.launch { backfillPdfCovers(todo, canDownload = !metered) }
    }

    /**
     * Called before the refresh that follows a change to the library: views that keep their own
     * copy of library data drop it here. This screen's list and counts reload in [refresh].
     */
    fun libraryChanged() = home.libraryChanged()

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
        home.rebuild()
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

    /** Opens [a] in the reader, or a notebook in the notes screen. */
    internal fun openArticle(a: Article) {
        if (a.kind == "note") return openNotebook(a.id)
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
