package ch.admin.suis.pdftools;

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
 * Provides services for fusion of background layers, foreground layers, foreground AND
 * background layers AND original content.
 * Requirement for the layer-pdf is that the layer must have only one page!
 *
 */
public class PdfFusion {

	private static Logger LOGGER = Logger.getLogger(PdfFusion.class);

	/**
	 * Page selectors for fusePage: 1 is the first page, 0 the last, -1 all pages; any other
	 * positive value names one page.
	 */
	public static final int FUSE_FIRST_PAGE = 1;

	public static final int FUSE_LAST_PAGE = 0;

	public static final int FUSE_ALL_PAGES = -1;

	/**
	 * Fuses foreground and background layers with original content on specified page.
	 *
	 * The specified pdf-layers to fuse must have the orientation portrait.
	 *
	 * @param originalPdfPath
	 * @param backgroundPdfPath
	 * @param foregroundPdfPath
	 * @param fusePage determines on which page the fusion takes place; the
	 * value -1 provides the fusion for each page (0 means last page)
	 *
	 * @return fused pdf in byte-Array
	 *
	 * @throws IOException
	 * @throws DocumentException
	 * @throws IllegalArgumentException
	 */
	public static byte[] addForegroundAndBackground(String originalPdfPath, String backgroundPdfPath,
			String foregroundPdfPath, int fusePage) throws IOException, DocumentException, IllegalArgumentException {

		PdfReader original = new PdfReader(originalPdfPath);
		PdfReader background = new PdfReader(backgroundPdfPath);
		PdfReader foreground = new PdfReader(foregroundPdfPath);

		// The background is applied first and the result is read again, so the foreground goes
		// over both the original and the background.
		byte[] tempResult = fuse(original, background, FusionType.BACKGROUND, fusePage);
		PdfReader tempReader = new PdfReader(tempResult);
		byte[] result = fuse(tempReader, foreground, FusionType.FOREGROUND, fusePage);

		// The readers are only closed when both fusions succeed; an exception skips these calls.
		tempReader.close();
		original.close();
		background.close();
		foreground.close();

		LOGGER.info("foreground and background fusion successful");

		return result;
	}

	/**
	 * Fuses foreground layer with original content on specified page.
	 *
	 * The specified pdf-layers to fuse must have the orientation portrait.
	 *
	 * @param originalPdfPath
	 * @param foregroundPdfPath
	 * @param fusePage determines on which page the fusion takes place; the
	 * value -1 provides the fusion for each page (0 means last page)
	 *
	 * @return fused pdf in byte-Array
	 *
	 * @throws IOException
	 * @throws DocumentException
	 * @throws IllegalArgumentException
	 */
	public static byte[] addForeground(String originalPdfPath, String foregroundPdfPath, int fusePage) throws IOException,
			DocumentException, IllegalArgumentException {

		PdfReader original = new PdfReader(originalPdfPath);
		PdfReader foreground = new PdfReader(foregroundPdfPath);

		byte[] result = fuse(original, foreground, FusionType.FOREGROUND, fusePage);

		original.close();
		foreground.close();

		LOGGER.info("foreground fusion successful");

		return result;
	}
	
    /**
     * Fuses foreground layer with original content on specified page.
     *
     * The specified pdf-layers to fuse must have the orientation portrait.
     *
     * @param originalDoc
     * @param foregroundDoc
     * @param fusePage determines on which page the fusion takes place; the
     * value -1 provides the fusion for each page (0 means last page)
     *
     * @return fused pdf in byte-Array
     *
     * @throws IOException
     * @throws DocumentException
     * @throws IllegalArgumentException
     */
    public static byte[] addForeground(byte[] originalDoc, byte[] foregroundDoc, int fusePage) throws IOException,
            DocumentException, IllegalArgumentException {
 
       PdfReader original = new PdfReader(originalDoc);
       PdfReader foreground = new PdfReader(foregroundDoc);
 
       byte[] result = fuse(original, foreground, FusionType.FOREGROUND, fusePage);
 
       original.close();
       foreground.close();
 
       LOGGER.info("foreground fusion successful");
       return result;
    }

	/**
	 * Fuses background layer with original content on specified page.
	 *
	 * The specified pdf-layers to fuse must have the orientation portrait.
	 *
	 * @param originalPdfPath
	 * @param backgroundPdfPath
	 * @param fusePage determines on which page the fusion takes place; the
	 * value -1 provides the fusion for each page (0 means last page)
	 *
	 * @return fused pdf in byte-Array
	 *
	 * @throws IOException
	 * @throws DocumentException
	 * @throws IllegalArgumentException
	 */
	public static byte[] addBackground(String originalPdfPath, String backgroundPdfPath, int fusePage) throws IOException,
			DocumentException, IllegalArgumentException {

		PdfReader original = new PdfReader(originalPdfPath);
		PdfReader background = new PdfReader(backgroundPdfPath);

		byte[] result = fuse(original, background, FusionType.BACKGROUND, fusePage);

		original.close();
		background.close();

		LOGGER.info("background fusion successful");

		return result;
	}

	/**
	 * Fuses original content with a fuse-pdf on a specified page.
	 *
	 * The orientation of the pdf to fuse can be portrait or landscape and on
	 * every side (0°, 90°, 180° and 270°)
	 *
	 * @param originalPdf
	 * @param pdfToFuse
	 * @param fusionType
	 * @param fusePage
	 *
	 * @return byte[]
	 *
	 * @throws IOException
	 * @throws DocumentException
	 */
	private static byte[] fuse(PdfReader originalPdf, PdfReader pdfToFuse, FusionType fusionType, int fusePage)
			throws IOException, DocumentException {

		// Only page 1 of the layer is used, so a layer with more than one page is rejected here
		// before any output is written.
		checkFusePdf(pdfToFuse);

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		int fuseRotation = pdfToFuse.getPageRotation(1);
		Rectangle fuseRotatedSize = pdfToFuse.getPageSizeWithRotation(1);

		int fuseStart;
		int fuseEnd;

		int numPagesOriginal = originalPdf.getNumberOfPages();

		// These special values are checked before the range checks, so 0 and -1 never reach the
		// fusePage < 0 error.
		if (fusePage == FUSE_LAST_PAGE) {
			LOGGER.debug("fuse on last page");
			fuseStart = numPagesOriginal;
			fuseEnd = numPagesOriginal;
		} else if (fusePage == FUSE_ALL_PAGES) {
			LOGGER.debug("fuse on all pages");
			fuseStart = 1;
			fuseEnd = numPagesOriginal;
		} else {
			// if page number to fuse is invalid an exception will be thrown and
			// execution aborted
			if (fusePage < 0) {
				String message = "Parameter: fusePage (" + fusePage + ") has incorrect format";
				LOGGER.fatal(message);
				throw new IllegalArgumentException(message);
			}
			// A page above the original's page count is rejected; for example, page 5 of a 4-page
			// original throws.
			if (fusePage > numPagesOriginal) {
				String message = "Parameter: fusePage (" + fusePage
						+ ") is greater than number of pages of original file";
				LOGGER.fatal(message);
				throw new IllegalArgumentException(message);
			}
			LOGGER.debug("fuse on page " + fusePage);
			fuseStart = fusePage;
			fuseEnd = fusePage;
		}

		// Append mode keeps the original bytes and adds the layer as a new revision.
		PdfStamper stamper = new PdfStamper(originalPdf, result, (char) 0, true);

		// The layer is imported once and the same template is drawn on every selected page.
		PdfImportedPage fuseContent = stamper.getImportedPage(pdfToFuse, 1);

		fuseInternal(fusionType, fuseRotation, fuseRotatedSize, fuseStart, fuseEnd, stamper, fuseContent);
		stamper.close();

		return result.toByteArray();
	}

	private static void fuseInternal(FusionType fusionType, int fuseRotation, Rectangle fuseRotatedSize, int fuseStart,
			int fuseEnd, PdfStamper stamper, PdfImportedPage fuseContent) {
		for (int page = fuseStart; page <= fuseEnd; page++) {
			PdfContentByte fuseContentLayer;

			// A background goes under the existing content; a foreground goes over it and can hide
			// it.
			if (fusionType == FusionType.BACKGROUND) {
				LOGGER.debug("fuse background");
				// Hintergrund
				fuseContentLayer = stamper.getUnderContent(page);
			} else {
				LOGGER.debug("fuse foreground");
				// Vordergrund
				fuseContentLayer = stamper.getOverContent(page);
			}

			// For a quarter-turned layer, the matrix (0,-1,1,0) with a shift up by the rotated
			// height (90), or (0,1,-1,0) with a shift right by the rotated width (270), turns it
			// back upright in place, as (-1,0,0,-1) shifted by both does for 180; 0 is drawn
			// without change.
			if (fuseRotation == 90) {
				fuseContentLayer.addTemplate(fuseContent, 0, -1, 1, 0, 0, fuseRotatedSize.getHeight());
			} else if (fuseRotation == 270) {
				fuseContentLayer.addTemplate(fuseContent, 0, 1, -1, 0, fuseRotatedSize.getWidth(), 0);
			} else if (fuseRotation == 180) {
				fuseContentLayer.addTemplate(fuseContent, -1, 0, 0, -1, fuseRotatedSize.getWidth(),
						fuseRotatedSize.getHeight());
			} else {
				fuseContentLayer.addTemplate(fuseContent, 1, 0, 0, 1, 0, 0);
			}
		}
	}

	/**
	 * Checks if there is only one page!
	 *
	 * @param toFuse
	 *
	 * @throws DocumentException
	 */
	private static void checkFusePdf(PdfReader toFuse) throws DocumentException {
		int numPages = toFuse.getNumberOfPages();

		if (numPages != 1) {
			String message = "Pdf given for fusion must only have ONE page! (Has " + numPages + " pages)";
			LOGGER.fatal(message);
			throw new DocumentException(message);
		}
	}

	private enum FusionType {
		BACKGROUND, FOREGROUND;
	}
}
