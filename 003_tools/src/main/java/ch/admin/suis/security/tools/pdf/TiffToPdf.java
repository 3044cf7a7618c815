/*
 * Converts a TIFF stream into a PDF with one page per readable TIFF frame, each page sized to its
 * frame. Each frame is scaled to PDF units and drawn on the writer's direct content at the page
 * origin; a frame that fails is logged and skipped, so the PDF can have fewer pages than the TIFF.
 */
package ch.admin.suis.security.tools.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.codec.TiffImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class TiffToPdf {
  private static final Logger LOGGER = Logger.getLogger(TiffToPdf.class);

  public byte[] convert(final InputStream tiffDoc) throws IOException, DocumentException {
    final Document document = new Document(PageSize.A4);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PdfWriter writer = PdfWriter.getInstance(document, out);
    int pages = 0;
    document.open();
    final PdfContentByte cb = writer.getDirectContent();
    final RandomAccessFileOrArray ra = new RandomAccessFileOrArray(tiffDoc);
    final int comps = TiffImage.getNumberOfPages(ra);
    for (int c = 0; c < comps; ++c) {
      try {
        // TiffImage numbers frames from one, so loop index c reads frame c + 1.
        final Image img = TiffImage.getTiffImage(ra, c + 1);
        if (img != null) {
          LOGGER.debug("convert page " + (c + 1));
          // scale from the image resolution to 72 dpi PDF units; an image without one (0) is not scaled
          img.scalePercent(img.getDpiX() > 0 ? 7200f / img.getDpiX() : 100f,
              img.getDpiY() > 0 ? 7200f / img.getDpiY() : 100f);
          // The size takes effect with newPage, which emits nothing while the page is still empty.
          document.setPageSize(new Rectangle(img.getScaledWidth(), img.getScaledHeight()));
          document.newPage();
          // At the lower-left corner, the scaled image exactly covers the page that was sized to
          // it.
          img.setAbsolutePosition(0, 0);
          cb.addImage(img);
          ++pages;
        }
      } catch (final Exception e) {
        LOGGER.error("Cannot convert page " + (c + 1), e);
      }
    }
    ra.close();
    // Closing the document writes the finished PDF into out, so its bytes are read only
    // afterwards.
    document.close();
    return out.toByteArray();
  }
}
