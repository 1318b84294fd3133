/*
 * Wraps the rendering of one dictionary pack's row as a no-argument function, so a caller can hold
 * it and re-run renderDictRow for that pack later.
 */
package app.welmevo.pocket.ui.library

import android.widget.LinearLayout
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.offline.DictStore
import kotlin.jvm.internal.Ref

/**
 * catalog and busy are shared mutable holders, so each invoke sees their current values rather
 * than those at construction.
 */
internal class DictRowCallback(private val catalog: Ref.ObjectRef<DictStore.Catalog?>, private val pack: DictStore.Pack, private val activity: LibraryActivity, private val busy: Ref.ObjectRef<String?>, private val dictList: LinearLayout, private val dicts: DictStore, private val api: ApiClient, private val pad: Int) : () -> Unit {

  override fun invoke(): Unit = renderDictRow(catalog, pack, activity, busy, dictList, dicts, api, pad)
}
