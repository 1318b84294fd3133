package app.welmevo.pocket.data

import android.content.Context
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

    /**
     * Copies the content at [uri] (a shared or picked file) into a cache file, which the caller
     * deletes. Blocking; throws when the content can't be read.
     */
    fun stage(context: Context, uri: Uri): File {
        val file = File.createTempFile("stage", null, context.cacheDir)
        try {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't read $uri")
            input.use { src -> file.outputStream().use { src.copyTo(it) } }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return file
    }

    /** The first bytes of [file], enough to tell its type by its signature. */
    fun head(file: File): ByteArray = file.inputStream().use { input ->
        val bytes = ByteArray(16)
        bytes.copyOf(input.read(bytes).coerceAtLeast(0))
    }
}
