/*
 * Loads an article's highlights, then fetches the picture for each image highlight and stores it
 * in the caller's map as a JPEG data URL keyed by highlight id.
 */
package app.welmevo.pocket.ui.reader

import android.util.Base64
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Highlight
import okhttp3.Request

suspend fun loadHighlights(articleId: String, base: String, images: HashMap<String, String>):
    List<Highlight> {
    // The list with the edits still queued, cached; offline, the highlights cached before.
    val list = loadAndRestoreHighlightList(articleId)
    for (h in list)
        // Any failure for one image is swallowed, as is an unsuccessful response, so that
        // highlight simply gets no map entry while the rest still load.
        if (h.kind == "image") runCatching {
            PocketApp.get().api.okhttp.newCall(
                Request.Builder().url(base + "/api/highlights/" + h.id + "/image").build()
            ).execute().use { resp -> if (resp.isSuccessful) resp.body?.bytes()?.let {
                images[h.id] = "data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP)
            } }
        }
    return list
}
