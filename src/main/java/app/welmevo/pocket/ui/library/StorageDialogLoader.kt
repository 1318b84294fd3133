package app.welmevo.pocket.ui.library

import android.app.AlertDialog
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.offline.DictStore
import app.welmevo.pocket.data.offline.OfflineStore
import app.welmevo.pocket.ui.reader.ReaderPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageDialogLoader(private val offline: OfflineStore, private val activity: LibraryActivity) {
    private var catalog: DictStore.Catalog? = null
    private var busy: String? = null /// id of the pack downloading right now

    suspend fun load() {
        val (cached, bytes) = withContext(Dispatchers.IO) { loadCacheStats(offline) }
        val pinned = cached.count { it.pinned }
        // For example, 3_145_728 bytes shows as "3.0".
        val mb = "%.1f".format(bytes / 1_048_576.0)
        val days = offline.cacheWindowDays
        // A window of 0 days means nothing is auto-cached and only pinned articles stay.
        val windowLabel = if (days == 0) "never (pinned only)" else "$days days"
        val dicts = PocketApp.get().dicts
        val api = PocketApp.get().api

        // 20dp converted to pixels.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        box.addView(TextView(activity).apply {
            text = "${cached.size} article(s) cached, $pinned pinned\n~$mb MB on device\nAuto-cache window: $windowLabel"
        })
        box.addView(TextView(activity).apply {
            text = "Offline dictionaries"
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad, 0, pad / 4)
        })
        box.addView(TextView(activity).apply {
            text = "Define and Translate use these when you're offline and the word hasn't been looked up before."
            textSize = 12f
            alpha = 0.7f
        })
        val dictBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        box.addView(dictBox)

        fun mbOf(b: Long) = if (b >= 10_000_000) "${b / 1_000_000} MB" else "%.1f MB".format(b / 1_000_000.0)

        fun renderDicts(): Job = activity.lifecycleScope.launch {
            val installed = withContext(Dispatchers.IO) { dicts.installed() }
            // The catalog is fetched once and reused across re-renders. Download and Remove reset
            // it to null so the next render fetches versions again. If the fetch yields null, the
            // list is built from installed packs.
            if (catalog == null) catalog = withContext(Dispatchers.IO) { dicts.fetchCatalog(api) }
            val packs = catalog?.packs
                ?: installed.map { (c, p) -> DictStore.Pack(c, if (c == "en") "English definitions" else c, p.dicts.keys.toList(), p.bytes, 0) }
            val mine = DictStore.langCode(ReaderPrefs(activity).translateLang)
            // Rows are cleared after both loads finish, so each render replaces the whole list.
            dictBox.removeAllViews()
            if (packs.isEmpty()) dictBox.addView(TextView(activity).apply {
                text = "Couldn't load the list of dictionaries. Try again when you're online."
                setPadding(0, pad / 2, 0, 0)
            })
            // English first, then the Translate-into language, then installed packs, then the rest by label
            for (p in packs.sortedWith(compareBy({ when { it.id == "en" -> 0; it.id == mine -> 1; installed.containsKey(it.id) -> 2; else -> 3 } }, { it.label }))) {
                val have = installed[p.id]
                // A pack is "stale" only when a catalog is known. Offline, installed packs never
                // offer Update.
                val stale = have != null && catalog != null && have.version != catalog!!.version
                dictBox.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, pad / 3, 0, pad / 3)
                    addView(TextView(activity).apply {
                        val status = when {
                            busy == p.id -> "Downloading…"
                            stale -> "Update available"
                            have != null -> "On this device · " + mbOf(have.bytes.takeIf { it > 0 } ?: p.bytes)
                            else -> mbOf(p.downloadBytes.takeIf { it > 0 } ?: p.bytes) + " download"
                        }
                        text = p.label + (if (p.id == mine) "  ·  your Translate-into language" else "") + "\n" + status
                        tag = "status-${p.id}"
                        // Weight 1 with zero width lets the label fill the space left over,
                        // keeping the buttons at the row's end.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    })
                    fun button(label: String, action: () -> Unit) = addView(
                        Button(activity, null, android.R.attr.borderlessButtonStyle).apply {
                            text = label
                            // While any pack downloads, every button is disabled, so only one
                            // download runs at a time.
                            isEnabled = busy == null
                            setOnClickListener { action() }
                        }
                    )
                    // The downloading pack's row shows only its status, with no buttons.
                    if (busy != p.id) {
                        // busy is set and the list redrawn before the download starts, so this row
                        // shows "Downloading…" right away.
                        if (have == null) button("Download") { busy = p.id; renderDicts()
                            activity.lifecycleScope.launch {
                                dicts.download(api.baseUrl, p)
                                busy = null; catalog = null; renderDicts()
                            }
                        }
                        if (stale) button("Update") { busy = p.id; renderDicts()
                            activity.lifecycleScope.launch {
                                dicts.download(api.baseUrl, p)
                                busy = null; catalog = null; renderDicts()
                            }
                        }
                        if (have != null) button("Remove") { activity.lifecycleScope.launch {
                            withContext(Dispatchers.IO) { dicts.remove(p.id) }
                            catalog = null; renderDicts()
                        } }
                    }
                })
            }
        }
        renderDicts()

        val scroll = ScrollView(activity).apply { addView(box) }
        AlertDialog.Builder(activity)
            .setTitle("Offline storage")
            .setView(scroll)
            .setPositiveButton("Close", null)
            .setNeutralButton("Cache window") { _, _ -> activity.showCacheWindowDialog() }
            .setNegativeButton("Remove all offline copies") { _, _ ->
                activity.lifecycleScope.launch(Dispatchers.IO) { removeAllOffline(offline, activity) }
            }
            .show()
    }
}
