package ch.admin.suis.security.tools.pdf;

import ch.admin.suis.security.tools.util.PdfCleaner;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Class to fuse an existing pdf with a newly generated pdf. The generated pdf may replace a
 * background or foreground area of the original pdf or may be used as a watermark.
 */
public final class PdfFusion {
  /** the logger object for PdfFusion. */
  private static final Logger LOGGER = Logger.getLogger(PdfFusion.class);

  /**
   * Fuse on first page.
   */
  public static final int FUSE_FIRST_PAGE = 1;

  /**
   * Fuse on last page.
   */
  public static final int FUSE_LAST_PAGE = 0;

  /**
   * Fuse on all pages.
   */
  public static final int FUSE_ALL_PAGES = -1;

  /**
   * Fuse on all pages except first and last.
   */
  public static final int FUSE_BETWEEN_FIRST_AND_LAST = -2;

  /**
   * Enumeration used internally to decide, if the new content will be places beneath or over the
   * original pdf.
   */
  private enum FusionType {
    /** add new content beneath the original pdf. */
    BACKGROUND,
    /** add new content over the original pdf. */
    FOREGROUND;
  }

  /** private constructor to prevent instantiation of toolbox class. */
  private PdfFusion() {}

  /**
   * This method will add a foreground and a background to an existing Pdf file.
   * 
   * @param originalPdfPath
   *          path to existing Pdf
   * @param backgroundPdfPath
   *          path to pdf used as background
   * @param foregroundPdfPath
   *          path to pdf used as foreground
   * @param fusePage
   *          the page to fuse on (<code>FUSE_FIRST_PAGE</code>, <code>FUSE_LAST_PAGE</code>,
   *          <code>FUSE_BETWEEN_FIRST_AND_LAST</code>,
   *          <code>FUSE_ALL_PAGES</code> or a valid page number)
   * @return a Byte Array containing the changed Pdf
   * @throws IOException
   *           if there is an error reading from the given pdfs.
   * @throws DocumentException
   *           if the given pdfs cannot be processed.
   */
  public static byte[] addForegroundAndBackground(final String originalPdfPath,
      final String backgroundPdfPath, final String foregroundPdfPath, final int fusePage)
      throws IOException, DocumentException {

    // Readers are only closed when everything succeeds. If an exception is thrown, they are left
    // open.
    final PdfReader original = new PdfReader(originalPdfPath);
    final PdfReader background = new PdfReader(backgroundPdfPath);
    final PdfReader foreground = new PdfReader(foregroundPdfPath);

    // The background is stamped first, and that result is then read back in to add the foreground.
    // Each step is a separate appended revision.
    final byte[] tempResult = fuse(original, background, FusionType.BACKGROUND, fusePage);
    final PdfReader tempReader = new PdfReader(tempResult);
    final byte[] result = fuse(tempReader, foreground, FusionType.FOREGROUND, fusePage);

    tempReader.close();
    original.close();
    background.close();
    foreground.close();

    LOGGER.info("foreground and background fusion successful");

    return result;

  }

  /**
   * This method will add a foreground to an existing Pdf file.
   * 
   * @param originalPdfPath
   *          path to existing Pdf
   * @param foregroundPdfPath
   *          path to pdf used as foreground
   * @param fusePage
   *          the page to fuse on (<code>FUSE_FIRST_PAGE</code>, <code>FUSE_LAST_PAGE</code>,
   *          <code>FUSE_BETWEEN_FIRST_AND_LAST</code>, <code>FUSE_ALL_PAGES</code>
   *          or a valid page number)
   * @return a Byte Array containing the changed Pdf
   * @throws IOException
   *           if there is an error reading from the given pdfs.
   * @throws DocumentException
   *           if the given pdfs cannot be processed.
   */
  public static byte[] addForeground(final String originalPdfPath, final String foregroundPdfPath,
      final int fusePage) throws IOException, DocumentException {

    final PdfReader original = new PdfReader(originalPdfPath);
    final PdfReader foreground = new PdfReader(foregroundPdfPath);


    final byte[] result = fuse(original, foreground, FusionType.FOREGROUND, fusePage);

    original.close();
    foreground.close();

    LOGGER.info("foreground fusion successful");

    return result;

  }

  /**
   * This method will add a foreground to an existing Pdf file.
   * 
   * @param originalPdf
   *          bytes of existing Pdf
   * @param foregroundPdf
   *          bytes of pdf used as foreground
   * @param fusePage
   *          the page to fuse on (<code>FUSE_FIRST_PAGE</code>, <code>FUSE_LAST_PAGE</code>,
   *          <code>FUSE_BETWEEN_FIRST_AND_LAST</code>,
   *          <code>FUSE_ALL_PAGES</code> or a valid page number)
   * @return a Byte Array containing the changed Pdf
   * @throws IOException
   *           if there is an error reading from the given pdfs.
   * @throws DocumentException
   *           if the given pdfs cannot be processed.
   */
  public static byte[] addForeground(final byte[] originalPdf, final byte[] foregroundPdf,
      final int fusePage) throws IOException, DocumentException {

    final PdfReader original = new PdfReader(originalPdf);
    final PdfReader foreground = new PdfReader(foregroundPdf);


    final byte[] result = fuse(original, foreground, FusionType.FOREGROUND, fusePage);

    original.close();
    foreground.close();

    LOGGER.info("foreground fusion successful");

    return result;

  }

  /**
   * This method will add a background to an existing Pdf file.
   * 
   * @param originalPdfPath
   *          path to existing Pdf
   * @param backgroundPdfPath
   *          path to pdf used as background
   * @param fusePage
   *          the page to fuse on (<code>FUSE_FIRST_PAGE</code>, <code>FUSE_LAST_PAGE</code>,
   *          <code>FUSE_BETWEEN_FIRST_AND_LAST</code>, <code>FUSE_ALL_PAGES</code>
   *          or a valid page number)
   * @return a Byte Array containing the changed Pdf
   * @throws IOException
   *           if there is an error reading from the given pdfs.
   * @throws DocumentException
   *           if the given pdfs cannot be processed.
   */
  public static byte[] addBackground(final String originalPdfPath, final String backgroundPdfPath,
      final int fusePage) throws IOException, DocumentException {

    final PdfReader original = new PdfReader(originalPdfPath);
    final PdfReader background = new PdfReader(backgroundPdfPath);

    final byte[] result = fuse(original, background, FusionType.BACKGROUND, fusePage);

    original.close();
    background.close();

    LOGGER.info("background fusion successful");

    return result;

  }

  /**
   * Internal function for fuse of two PDFs.
   * 
   * @param originalPdf
   *          the reader for original pdf.
   * @param pdfToFuse
   *          the pdf to fuse to the original.
   * @param fusionType
   *          the type of fusion (background or foreground)
   * @param fusePage
   *          the page to fuse on (<code>FUSE_FIRST_PAGE</code>, <code>FUSE_LAST_PAGE</code>,
   *          <code>FUSE_BETWEEN_FIRST_AND_LAST</code>,
   *          <code>FUSE_ALL_PAGES</code> or a valid page number)
   * @return a Byte Array containing the changed Pdf
   * @throws IOException
   *           if there is an error reading from the given pdfs.
   * @throws DocumentException
   *           if the given pdfs cannot be processed.
   */
  private static byte[] fuse(final PdfReader originalPdf, final PdfReader pdfToFuse,
      final FusionType fusionType, final int fusePage) throws IOException, DocumentException {
    // Only page 1 of pdfToFuse is used, so any other page count is rejected before the output is
    // touched.
    checkFusePdf(pdfToFuse);
    final ByteArrayOutputStream result = new ByteArrayOutputStream();


    final int fuseRotation = pdfToFuse.getPageRotation(1);
    final Rectangle fuseRotatedSize = pdfToFuse.getPageSizeWithRotation(1);
    int fuseStart;
    int fuseEnd;
    final int numPagesOriginal = originalPdf.getNumberOfPages();

    if (fusePage == FUSE_LAST_PAGE) {
      LOGGER.debug("fuse on last page");
      fuseStart = numPagesOriginal;
      fuseEnd = numPagesOriginal;
    } else if (fusePage == FUSE_ALL_PAGES) {
      LOGGER.debug("fuse on all pages");
      fuseStart = 1;
      fuseEnd = numPagesOriginal;
    } else if (fusePage == FUSE_BETWEEN_FIRST_AND_LAST) {
      LOGGER.debug("fuse between first and last page");
      // With 3 pages the range is just page 2. With 1 or 2 pages it would be empty or reversed, so
      // it is rejected.
      if (numPagesOriginal < 3) {
        // between => at least 3 pages
        final String msg = "Cannot use FUSE_BETWEEN_FIRST_AND_LAST if only two pages in pdf";
        LOGGER.error(msg);
        throw new IllegalArgumentException(msg);
      }
      fuseStart = 2;
      fuseEnd = numPagesOriginal - 1;
    } else {
      // Page numbers reach this point, and values below -2, which no constant above takes.
      if (fusePage < 0) {
        final String message = "Parameter: fusePage (" + fusePage + ") has incorrect format";
        LOGGER.fatal(message);
        throw new IllegalArgumentException(message);
      }
      if (fusePage > numPagesOriginal) {
        final String message = "Parameter: fusePage (" + fusePage
            + ") is greater than number of pages of original file";
        LOGGER.fatal(message);
        throw new IllegalArgumentException(message);
      }
      LOGGER.debug("fuse on page " + fusePage);
      fuseStart = fusePage;
      fuseEnd = fusePage;
    }



    // Append mode, so the fusion is written as a new revision after the original bytes.
    final PdfStamper stamper = new PdfStamper(originalPdf, result, (char) 0, true);
    PdfCleaner.cleanPdf(stamper);
    // The page is imported once and the same template is reused on every target page.
    final PdfImportedPage fuseContent = stamper.getImportedPage(pdfToFuse, 1);

    fuseInternal(fusionType, fuseRotation, fuseRotatedSize, fuseStart, fuseEnd, stamper,
        fuseContent);

    stamper.close();

    return result.toByteArray();
  }

  /**
   * Rotate fuseContent layer and place on fuseStart to fuseEnd layer of stamper.
   * 
   * @param fusionType
   *          the type of fusion (background or foreground)
   * @param fuseRotation
   *          the rotation of the pdf to fuse.
   * @param fuseRotatedSize
   *          the rotated page size of the pdf to fuse.
   * @param fuseStart
   *          the page to start at.
   * @param fuseEnd
   *          the page to end at.
   * @param stamper
   *          the stamper.
   * @param fuseContent
   *          the content page to be fused.
   */
  private static void fuseInternal(final FusionType fusionType, final int fuseRotation,
      final Rectangle fuseRotatedSize, final int fuseStart, final int fuseEnd,
      final PdfStamper stamper, final PdfImportedPage fuseContent) {
    for (int page = fuseStart; page <= fuseEnd; page++) {
      PdfContentByte fuseContentLayer;
      if (fusionType == FusionType.BACKGROUND) {
        LOGGER.debug("fuse background");
        fuseContentLayer = stamper.getUnderContent(page);
      } else {
        LOGGER.debug("fuse foreground");
        fuseContentLayer = stamper.getOverContent(page);
      }
      // A quarter turn, with an offset of the rotated height (90 degrees) or width (270 degrees),
      // or a half turn offset by both (180 degrees), keeps the content on the page, using the same
      // transforms as in PdfAttacher.
      if (fuseRotation == 90) {
        fuseContentLayer.addTemplate(fuseContent, 0, -1, 1, 0, 0, fuseRotatedSize.getHeight());
      } else if (fuseRotation == 270) {
        fuseContentLayer.addTemplate(fuseContent, 0, 1, -1, 0, fuseRotatedSize.getWidth(), 0);
      } else if (fuseRotation == 180) {
        fuseContentLayer.addTemplate(fuseContent, -1, 0, 0, -1, fuseRotatedSize.getWidth(),
            fuseRotatedSize.getHeight());
      } else {
        fuseContentLayer.addTemplate(fuseContent, 1f, 0, 0, 1, 0, 0);
      }
    }
  }

  /**
   * Check if pdf fits fusion. (Only one page allowed)
   * 
   * @param toFuse
   *          the pdf that should be fused to the other pdf. (Without preceding or following pages)
   * @throws DocumentException
   *           if pdf does not fit fusion
   */
  private static void checkFusePdf(final PdfReader toFuse) throws DocumentException {
    final int numPages = toFuse.getNumberOfPages();
    if (numPages != 1) {
      final String message = "Pdf given for fusion must only have ONE page! (Has " + numPages
          + " pages)";
      LOGGER.fatal(message);
      throw new DocumentException(message);
    }
  }
}
