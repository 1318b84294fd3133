/*
 * Downloads one dictionary pack off the main thread, first fetching a fresh catalog, and streams
 * percent progress into that pack's status row. It then clears the busy marker, toasts the outcome
 * and re-renders the list.
 */
package app.welmevo.pocket.ui.library

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.offline.DictStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Download a pack, reporting progress on the row, then re-render. */
internal suspend fun downloadDict(busy: Ref.ObjectRef<String?>, activity: LibraryActivity, pack: DictStore.Pack, dicts: DictStore, api: ApiClient, catalog: Ref.ObjectRef<DictStore.Catalog?>, dictList: LinearLayout, pad: Int) {
    val ok = withContext(Dispatchers.IO) {
        // Any exception from the catalog fetch or the download becomes ok = false, so a failure
        // surfaces only as the toast.
        runCatching {
            // The fresh catalog is stored in the shared holder before downloading, so the later
            // re-render uses it even when the download fails.
            val cat = dicts.fetchCatalog(api.okhttp, api.baseUrl).also { catalog.element = it }
            // The progress callback's UI work is posted with runOnUiThread because this block runs
            // on the IO dispatcher.
            dicts.downloadPack(api.okhttp, api.baseUrl, cat, pack.id) { done, total ->
                activity.runOnUiThread {
                    val statusTag = "status-${pack.id}"
                    // Integer percent: done 512 of total 2048 gives 25%. A total of zero or less
                    // shows 0%, and a missing row is skipped.
                    dictList.findViewWithTag<TextView>(statusTag)?.text = "${pack.label}\nDownloading… ${if (total > 0) done * 100 / total else 0}%"
                }
            }
        }.isSuccess
    }
    // Busy is cleared on both success and failure.
    busy.element = null
    Toast.makeText(activity, if (ok) "${pack.label} downloaded" else "Download failed. Try again online.", Toast.LENGTH_SHORT).show()
    renderDicts(activity, catalog, dictList, busy, dicts, api, pad)
}
