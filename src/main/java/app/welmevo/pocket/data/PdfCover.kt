package app.welmevo.pocket.data

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchArticleRequest
import java.io.ByteArrayOutputStream
import java.io.File

/** The cover of a PDF article: its first page, drawn small and sent as the lead image. */
object PdfCover {
    private const val WIDTH = 400

    /**
     * Draws page one of [pdf] and stores it on the article as a `data:` JPEG URL, which the list
     * shows like any other cover. False when the file can't be drawn or the server refuses: a
     * missing cover never fails the caller's work.
     */
    suspend fun upload(articleId: String, pdf: File): Boolean = runCatching {
        // The renderer owns the descriptor and closes it.
        val page = PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)).use { doc ->
            doc.openPage(0).use { p ->
                Bitmap.createBitmap(WIDTH, WIDTH * p.height / p.width, Bitmap.Config.ARGB_8888).also {
                    // Pages are drawn on transparency; JPEG would turn that black.
                    it.eraseColor(Color.WHITE)
                    p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
        val jpeg = ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        val url = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
        PocketApp.get().api.pocket.patchArticle(articleId, PatchArticleRequest(leadImageUrl = url))
        true
    }.getOrDefault(false)
}
