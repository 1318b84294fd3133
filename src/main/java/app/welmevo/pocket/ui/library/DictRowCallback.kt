package app.welmevo.pocket.ui.library

/**
 * Captures everything renderDictRow needs so a row can be redrawn later; catalog and busy are
 * shared mutable refs.
 */
internal class DictRowCallback(private val catalog: kotlin.jvm.internal.Ref.ObjectRef<app.welmevo.pocket.data.offline.DictStore.Catalog?>, private val pack: app.welmevo.pocket.data.offline.DictStore.Pack, private val activity: app.welmevo.pocket.ui.library.LibraryActivity, private val busy: kotlin.jvm.internal.Ref.ObjectRef<String?>, private val dictList: android.widget.LinearLayout, private val dicts: app.welmevo.pocket.data.offline.DictStore, private val api: app.welmevo.pocket.data.api.ApiClient, private val pad: Int) : () -> Unit {

  override fun invoke(): Unit = renderDictRow(catalog, pack, activity, busy, dictList, dicts, api, pad)
}
