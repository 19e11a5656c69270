/*
 * STAND-IN, for Robolectric runs only: the platform's PDF renderer (android.graphics.pdf.PdfRenderer).
 * Robolectric has no native PDF backend, so the real constructor throws there. This shadow takes the
 * page count and each page's size in points (its MediaBox, else the one its /Pages object gives) from
 * the uncompressed PDF it is handed, in the order the page objects appear, and renders every page as
 * one plain solid shape: a black rectangle over the middle half of a white page. It is registered for
 * every Robolectric run in src/test/resources/robolectric.properties.
 */
package xp.print.printservice.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    var pageSizes: List<Point> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val objects = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1).split("endobj")
        val inherited = objects.firstOrNull { PAGES.containsMatchIn(it) }?.let { mediaBox(it) } ?: Point(612, 792)
        pageSizes = objects.filter { PAGE.containsMatchIn(it) }.map { mediaBox(it) ?: inherited }
    }

    @Implementation
    protected fun getPageCount(): Int = pageSizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index))

    /**
     * Does nothing in this stub, unlike the platform, which closes the file descriptor.
     */
    @Implementation
    protected fun close() {
    }

    private fun mediaBox(pdfObject: String): Point? = MEDIA_BOX.find(pdfObject)?.groupValues?.let {
        val box = it.drop(1).map { number -> number.toDouble() }
        Point((box[2] - box[0]).toInt(), (box[3] - box[1]).toInt())
    }

    companion object {
        private val PAGE = Regex("/Type\\s*/Page(?![A-Za-z])")
        private val PAGES = Regex("/Type\\s*/Pages")
        private val MEDIA_BOX = Regex("/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*]")
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var size: Point

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
    }

    @Implementation
    protected fun getWidth(): Int = size.x

    @Implementation
    protected fun getHeight(): Int = size.y

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val pixels = IntArray(w * h) { i ->
            if (i % w in w / 4 until w * 3 / 4 && i / w in h / 4 until h * 3 / 4) Color.BLACK else Color.WHITE
        }
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() {
    }
}
