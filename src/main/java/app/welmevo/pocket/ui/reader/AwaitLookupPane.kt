/*
 * Waits for a lookup result and shows it in the pane, but only while its mode is still the active
 * tab; a save button is added when save data exists.
 */
package app.welmevo.pocket.ui.reader

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

internal suspend fun ReaderActivity.awaitLookupPane(
    job: Deferred<Pair<String, ReaderActivity.LexiconSaveData?>>,
    active: Ref.ObjectRef<String?>,
    mode: String,
    ready: Ref.BooleanRef,
    wv: WebView,
    queued: Ref.ObjectRef<String?>
) {
    val (content, save) = job.await()
    if (active.element != mode) return
    // The button's save(0) refers to index 0 of this list.
    lastLookups = listOf(save)
    runLookupSetPane(ready, wv, queued, mode,
        content + if (save != null) "<button class=\"lu-save\" onclick=\"AndroidLexicon.save(0)\">Save to lexicon</button>" else "")
}
