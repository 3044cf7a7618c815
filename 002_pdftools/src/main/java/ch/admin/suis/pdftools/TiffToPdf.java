package ch.admin.suis.pdftools;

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

/**
 * TIFF to PDF Conversion with iText
 * 
 */
public class TiffToPdf {
	private static Logger LOGGER = Logger.getLogger(TiffToPdf.class);

	public byte[] convert(InputStream tiffDoc) throws IOException, DocumentException {
		// create a new document
		Document document = new Document(PageSize.A4);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		int pages = 0;
		document.open();
		PdfContentByte cb = writer.getDirectContent();
		RandomAccessFileOrArray ra = new RandomAccessFileOrArray( tiffDoc );
		int comps = TiffImage.getNumberOfPages(ra);
		// TIFF pages are numbered from 1, hence c+1.
		for (int c = 0; c < comps; ++c)
		{
			try
			{
				Image img = TiffImage.getTiffImage(ra, c+1);
				if (img != null)
				{
					LOGGER.debug("convert page " + (c+1));
					// Scaling by 7200 / dpi converts pixels to points at 72 per inch; a 300 dpi
					// image is scaled to 24 percent, and one without a resolution (0) is not scaled.
					img.scalePercent(img.getDpiX() > 0 ? 7200f / img.getDpiX() : 100f,
						img.getDpiY() > 0 ? 7200f / img.getDpiY() : 100f);
					// Each page is sized to the image: the size takes effect with newPage, which
					// emits nothing while the current page is still empty.
					document.setPageSize(new Rectangle(img.getScaledWidth(), img.getScaledHeight()));				
					document.newPage();

					img.setAbsolutePosition(0, 0);
					cb.addImage(img);
					pages++;
				}
			} catch(Exception e) {
				LOGGER.error("Cannot convert page " + (c+1), e);
			}
		}
		ra.close();
		document.close();
		return out.toByteArray();
	}
}
