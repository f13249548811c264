/*
 * Stand-in for Android's PDF renderer, which does not work under Robolectric: shadows of
 * PdfRenderer and its Page that hand the real work to Apache PDFBox, so a page's own content is
 * drawn onto the bitmap, scaled to the bitmap's size like PdfRenderer does without a transform.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer _real;
    private ParcelFileDescriptor _input;
    private PDDocument _document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        _input = input;
        _document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return _document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) throws Exception {
        java.lang.reflect.Constructor<PdfRenderer.Page> c =
                PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
        c.setAccessible(true);
        return c.newInstance(_real, index);
    }

    @Implementation
    protected void close() throws IOException {
        _document.close();
        _input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer _renderer;
        private int _index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            _renderer = Shadow.extract(renderer);
            _index = index;
        }

        private PDRectangle box() {
            return _renderer._document.getPage(_index).getMediaBox();
        }

        /** Page width in points (1/72 inch), as PdfRenderer gives it. */
        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /** Draws the page over what the bitmap holds, stretched to its size. */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            // PDFBox paints a transparent page; it is laid over the bitmap and stretched to it
            BufferedImage page = new PDFRenderer(_renderer._document)
                    .renderImage(_index, Math.max(w / box().getWidth(), h / box().getHeight()), ImageType.ARGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(page, 0, 0, w, h, null);
            g.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
