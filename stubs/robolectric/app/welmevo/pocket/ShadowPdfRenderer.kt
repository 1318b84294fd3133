// A stand-in for the device's PDF renderer (Robolectric has none): Apache PDFBox reads and draws
// the pages. Only the members PdfCover calls. Registered for every Robolectric run (tests and the
// run command) in src/test/resources/robolectric.properties.
package app.welmevo.pocket

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * [PdfRenderer] over a PDFBox document read from the descriptor, which it owns. Closing the stream
 * read frees the file: closing the descriptor itself fails under Robolectric on Java 17, as it reaches
 * into java.io.FileDescriptor's private fields.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).use { it.readBytes() })
    }

    @Implementation protected fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation protected fun close() = doc.close()
}

/** [PdfRenderer.Page]: its size in points, drawn by PDFBox scaled to the whole bitmap. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation protected fun getWidth(): Int = doc.getPage(index).mediaBox.width.toInt()

    @Implementation protected fun getHeight(): Int = doc.getPage(index).mediaBox.height.toInt()

    @Implementation
    protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val w = bitmap.width
        val h = bitmap.height
        val page = PDFRenderer(doc).renderImage(index, w / doc.getPage(index).mediaBox.width)
        val scaled = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply { drawImage(page, 0, 0, w, h, null) }.dispose()
        bitmap.setPixels(scaled.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation protected fun close() {}
}
