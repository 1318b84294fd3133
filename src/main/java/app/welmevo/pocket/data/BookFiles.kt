package app.welmevo.pocket.data

import android.content.Context
import android.net.Uri
import app.welmevo.pocket.PocketApp
import java.io.File
import java.io.IOException
import okhttp3.Request

/** The original files of uploaded articles (PDF, EPUB), as the server keeps them, and of files on their way up. */
object BookFiles {
    /** Enough bytes for the PDF and image signatures the uploaders sniff (WEBP needs 12). */
    private const val HEAD_SIZE = 16

    /**
     * Copies the shared or picked document at [uri] into a file of the cache, which the caller
     * deletes. Blocking; throws when the document can't be read, leaving no file behind.
     */
    fun stage(context: Context, uri: Uri): File {
        val file = File.createTempFile("staged-", null, context.cacheDir)
        runCatching {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
            input.use { i -> file.outputStream().use { i.copyTo(it) } }
        }.onFailure {
            file.delete()
            throw it
        }
        return file
    }

    /** The first bytes of [file], fewer when it is shorter. */
    fun head(file: File): ByteArray = file.inputStream().use { s ->
        ByteArray(HEAD_SIZE).let { it.copyOf(maxOf(s.read(it), 0)) }
    }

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
