package app.welmevo.pocket.ui.reader

import android.util.Base64
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Highlight
import okhttp3.Request

suspend fun loadHighlights(articleId: String, base: String, images: HashMap<String, String>):
    List<Highlight> {
    val res = runCatching { PocketApp.get().api.pocket.listHighlights(articleId).highlights }
    // Only a successful fetch overwrites the cache, so an offline read never erases it.
    if (res.isSuccess) PocketApp.get().offline.cacheHighlights(articleId, res.getOrThrow())
    // Offline: fall back to the highlights cached from a prior online read.
    val list = res.getOrElse { PocketApp.get().offline.getHighlights(articleId) ?: emptyList() }
    for (h in list)
        // Images are fetched one at a time. A failure or non-2xx reply leaves that id out of
        // images.
        if (h.kind == "image") runCatching {
            PocketApp.get().api.okhttp.newCall(
                Request.Builder().url(base + "/api/highlights/" + h.id + "/image").build()
            ).execute().use { resp -> if (resp.isSuccessful) resp.body?.bytes()?.let {
                images[h.id] = "data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP)
            } }
        }
    return list
}
