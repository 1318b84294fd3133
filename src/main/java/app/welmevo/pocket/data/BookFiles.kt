package app.welmevo.pocket.data

import android.net.Uri
import app.welmevo.pocket.PocketApp
import java.io.File
import java.io.IOException
import okhttp3.Request

/** The original files of uploaded articles (PDF, EPUB), as the server keeps them. */
object BookFiles {

    /**
     * Downloads the original of [articleId] into [dest] and returns its content type. Blocking;
     * throws on an HTTP or I/O failure. The bytes go to a side file first, so a broken download
     * never leaves a partial [dest] that would later pass for a kept copy.
     */
    fun download(articleId: String, dest: File): String? {
        val api = PocketApp.get().api
        val req = Request.Builder()
            .url(api.baseUrl + "api/articles/" + Uri.encode(articleId) + "/file")
            .build()
        api.okhttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Empty body")
            dest.parentFile?.mkdirs()
            val part = File(dest.path + ".part")
            part.outputStream().use { body.byteStream().copyTo(it) }
            if (!part.renameTo(dest)) throw IOException("Couldn't write ${dest.name}")
            return body.contentType()?.let { "${it.type}/${it.subtype}" }
        }
    }
}
