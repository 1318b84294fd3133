package app.welmevo.pocket.ui.library

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.databinding.ItemHomeFooterBinding
import app.welmevo.pocket.ui.home.HomeAdapter
import app.welmevo.pocket.ui.home.HomeCatalogue
import app.welmevo.pocket.ui.home.HomeConfig
import app.welmevo.pocket.ui.home.HomeData
import app.welmevo.pocket.ui.home.HomeEditor
import app.welmevo.pocket.ui.home.HomeWidget
import app.welmevo.pocket.ui.theme.PocketTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The home widgets of the library screen: the shown widgets before the `library` widget sit above
 * the header and article list, the rest below them. In edit mode every widget (hidden ones dimmed)
 * is listed in one run with its edit bar, the header and list are taken out, and a footer offers
 * Add, Done and Reset. Every change is kept by [HomeConfig.save], which also sends it to the server.
 */
internal class LibraryHome(private val activity: LibraryActivity) : HomeAdapter.Callbacks {

    private val config = HomeConfig(activity)
    private val data = HomeData(activity.lifecycleScope)
    private val editor = HomeEditor(activity, activity.lifecycleScope, data) { theme }
    private val top = HomeAdapter(activity.lifecycleScope, data, this)
    private val bottom = HomeAdapter(activity.lifecycleScope, data, this)
    private val footer = FooterAdapter()
    private lateinit var concat: ConcatAdapter
    private lateinit var library: List<RecyclerView.Adapter<out RecyclerView.ViewHolder>>

    /** What [top] and [bottom] show, for finding a widget's row. */
    private var shown = emptyList<HomeWidget>() to emptyList<HomeWidget>()

    override var editing = false
        private set

    override val theme: PocketTheme? get() = activity.pocketTheme

    /** The recycler's adapter: the widgets around [header] and [list]. Takes the server's layout if it is newer. */
    fun concat(header: RecyclerView.Adapter<out RecyclerView.ViewHolder>,
               list: RecyclerView.Adapter<out RecyclerView.ViewHolder>): ConcatAdapter {
        library = listOf(header, list)
        concat = ConcatAdapter(top, header, list, bottom)
        rebuild()
        activity.lifecycleScope.launch { if (config.pull()) rebuild() }
        return concat
    }

    fun setEditing(on: Boolean) {
        if (on == editing) return
        editing = on
        if (on) {
            library.forEach { concat.removeAdapter(it) }
            concat.addAdapter(footer)
        } else {
            concat.removeAdapter(footer)
            library.forEachIndexed { i, part -> concat.addAdapter(1 + i, part) }
        }
        rebuild()
    }

    /** Library data changed: the widgets load theirs again. */
    fun libraryChanged() {
        data.bust()
        rebuild()
    }

    /** Submits the layout to the two widget adapters (all of it to [top] while editing). */
    fun rebuild() {
        val widgets = config.layout.widgets
        shown = if (editing) widgets to emptyList() else widgets.filter { it.on }.let { on ->
            val at = on.indexOfFirst { it.type == "library" }
            if (at < 0) on to emptyList() else on.take(at) to on.drop(at + 1)
        }
        top.submit(shown.first)
        bottom.submit(shown.second)
    }

    private fun save(widgets: List<HomeWidget>) {
        config.save(widgets)
        rebuild()
    }

    private fun replace(w: HomeWidget) = save(config.layout.widgets.map { if (it.uid == w.uid) w else it })

    override fun openArticle(article: Article) = activity.openArticle(article)

    override fun onWidgetAction(widget: HomeWidget, actionId: String) {
        when (actionId) {
            "pick" -> editor.showPicker(widget.strings("ids")) { ids ->
                replace(widget.copy(opts = JsonObject(widget.opts + ("ids" to JsonArray(ids.map { JsonPrimitive(it) })))))
            }
            "shuffle" -> listOf(top to shown.first, bottom to shown.second).forEach { (adapter, ws) ->
                val i = ws.indexOfFirst { it.uid == widget.uid }
                if (i >= 0) {
                    adapter.shuffledUid = widget.uid
                    adapter.notifyItemChanged(i)
                }
            }
            "quick:collections", "open:collections" -> activity.lifecycleScope.launch { openCollectionsDialog(activity) }
            "quick:lexicon", "open:lexicon" -> activity.showLexiconDialog()
            "quick:settings" -> activity.lifecycleScope.launch { StorageDialogLoader(PocketApp.get().offline, activity).load() }
            // Saving a link, uploading and new notes are the top bar's jobs: the tiles do what its buttons do.
            "quick:save" -> activity.binding.libraryAddToggle.performClick()
            "quick:upload" -> activity.binding.libraryUpload.performClick()
            "quick:note", "new" -> activity.binding.libraryNotes.performClick()
        }
    }

    override fun onMove(widget: HomeWidget, delta: Int) {
        val list = config.layout.widgets.toMutableList()
        val from = list.indexOfFirst { it.uid == widget.uid }
        val to = from + delta
        if (from < 0 || to !in list.indices) return
        list[from] = list[to].also { list[to] = list[from] }
        save(list)
    }

    override fun onRemove(widget: HomeWidget) {
        AlertDialog.Builder(activity)
            .setMessage("Remove “${HomeCatalogue.def(widget.type)?.titleFor(widget) ?: widget.type}” from your home?")
            .setPositiveButton("Remove") { _, _ -> save(config.layout.widgets.filter { it.uid != widget.uid }) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onToggle(widget: HomeWidget) = replace(widget.copy(on = !widget.on))

    override fun onOptions(widget: HomeWidget) {
        // Each change hands over every option changed so far in this sheet.
        editor.showOptions(widget) { changed -> replace(widget.copy(opts = JsonObject(widget.opts + changed))) }
    }

    override fun onOptionChanged(widget: HomeWidget, key: String, value: String) {
        // Kept without a resubmit, which would rebind the field being typed in.
        config.save(config.layout.widgets.map {
            if (it.uid == widget.uid) it.copy(opts = JsonObject(it.opts + (key to JsonPrimitive(value)))) else it
        })
    }

    /** The edit mode's footer: add a widget, done, reset to the default layout. */
    private inner class FooterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val b = ItemHomeFooterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            b.footerAdd.setOnClickListener {
                editor.showCatalogue { type -> save(config.layout.widgets + HomeWidget(HomeConfig.newUid(type), type)) }
            }
            b.footerDone.setOnClickListener { setEditing(false) }
            b.footerReset.setOnClickListener { save(HomeConfig.defaultWidgets()) }
            theme?.let { t -> listOf(b.footerAdd, b.footerDone, b.footerReset).forEach { it.setTextColor(t.link) } }
            return object : RecyclerView.ViewHolder(b.root) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }
}
