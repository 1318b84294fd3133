/*
 * Shows the library's offline storage dialog. load() reads the cached articles and their byte
 * total on the IO dispatcher. Back on the caller's dispatcher, it builds a vertical layout with a
 * summary and an offline dictionary section, wrapped in a scroll view. The dialog's buttons open
 * the cache window dialog or start removing all offline copies.
 */
package app.welmevo.pocket.ui.library

import android.app.AlertDialog
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.offline.OfflineStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageDialogLoader(private val offline: OfflineStore, private val activity: LibraryActivity) {
    suspend fun load() {
        // Only the storage read leaves the caller's dispatcher; the views below are created after
        // withContext returns.
        val (cached, bytes) = withContext(Dispatchers.IO) { LoadStorageUsageAction(offline)() }
        val pinned = cached.count { it.pinned }
        // Converts bytes to mebibytes with one decimal, so 5_242_880 bytes gives "5.0".
        val mb = "%.1f".format(bytes / 1_048_576.0)
        val days = offline.cacheWindowDays
        // A zero window is labelled as no automatic caching rather than "0 days".
        val windowLabel = if (days == 0) "never (pinned only)" else "$days days"
        val dicts = PocketApp.get().dicts
        val api = PocketApp.get().api

        // Converts 20 dp to pixels; at density 2.0 this is 40, with 20 used as top padding.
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

        renderDicts(activity, Ref.ObjectRef(), dictBox, Ref.ObjectRef(), dicts, api, pad)

        val scroll = ScrollView(activity).apply { addView(box) }
        // Removal runs on IO in the activity's lifecycleScope, so it is cancelled if the activity
        // is destroyed.
        AlertDialog.Builder(activity)
            .setTitle("Offline storage")
            .setView(scroll)
            .setPositiveButton("Close", null)
            .setNeutralButton("Cache window") { _, _ -> activity.showCacheWindowDialog() }
            .setNegativeButton("Remove all offline copies") { _, _ ->
                activity.lifecycleScope.launch(Dispatchers.IO) { clearAllStorage(offline, activity) }
            }
            .show()
    }
}
