package app.welmevo.pocket.ui.reader

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.SaveLexiconRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** The look-up pane's save button: entry [i] of [ReaderActivity.lastLookups] goes to the word list. */
internal fun ReaderActivity.saveLookupToLexicon(i: Int) {
    val d = lastLookups.getOrNull(i) ?: return
    lifecycleScope.launch { saveLookupToLexicon(d, articleId) }
}

/**
 * Lookup saves are never lost to a dropped connection: a network failure queues the request, and
 * any other failure only shows a message.
 */
internal suspend fun ReaderActivity.saveLookupToLexicon(d: ReaderActivity.LexiconSaveData, articleId: String?) {
        // Build the full payload up front so it can be sent now or queued for later.
        val payload = SaveLexiconRequest(
            d.term, d.mode, d.targetLang,
            d.context, articleId, d.data,
        )
        // Network and queue work run on IO, and only the message string comes back, so the toast
        // is shown on the caller's context.
        val msg = withContext(Dispatchers.IO) {
            try {
                PocketApp.get().api.pocket.saveLexicon(payload)
                "Saved to lexicon."
            } catch (e: IOException) {
                // Offline: queue the save so it syncs once we're back online.
                val app = PocketApp.get()
                // Each save gets a fresh client id in its key, so every offline save is queued as
                // its own entry.
                app.offline.enqueue(
                    key = "lexicon-save:${app.offline.newClientId()}",
                    method = "POST",
                    path = "api/pocket/lexicon",
                    body = Json { encodeDefaults = true }.encodeToString(SaveLexiconRequest.serializer(), payload),
                )
                "Saved on this device — will sync when online"
            } catch (e: Exception) { "Save failed." }
        }
        // Exactly one toast is shown per save, whatever the outcome.
        Toast.makeText(this@saveLookupToLexicon, msg, Toast.LENGTH_SHORT).show()
}
