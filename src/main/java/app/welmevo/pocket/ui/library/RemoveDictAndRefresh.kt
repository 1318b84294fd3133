/*
 * Removes one installed pack on the IO dispatcher, then, back in the caller's context, shows a
 * toast and re-renders the dictionary list.
 */
package app.welmevo.pocket.ui.library

import android.widget.LinearLayout
import android.widget.Toast
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.offline.DictStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete an installed pack, toast the result, then re-render. */
internal suspend fun removeDictAndRefresh(activity: LibraryActivity, dicts: DictStore, pack: DictStore.Pack, catalog: Ref.ObjectRef<DictStore.Catalog?>, dictList: LinearLayout, busy: Ref.ObjectRef<String?>, api: ApiClient, pad: Int) {
    // withContext suspends until the removal returns, so the toast and re-render run only
    // afterwards, and an exception here skips both.
    withContext(Dispatchers.IO) { dicts.removePack(pack.id) }
    Toast.makeText(activity, "Dictionary removed", Toast.LENGTH_SHORT).show()
    renderDicts(activity, catalog, dictList, busy, dicts, api, pad)
}
