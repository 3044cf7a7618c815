/*
 * Builds new PDF bytes from PdfReader inputs with iText. It can merge two documents with their
 * form fields, append an attachment's pages as drawings on inserted blank pages, embed a file,
 * append a blank page, or drop one page while copying the embedded files over. It can also read
 * the embedded files out into a table. Each writing method collects its output in memory, throws
 * RuntimeException for a null input, and logs and returns null when iText fails. The stamper-based
 * methods open the original in append mode, so their changes are written as a new revision after
 * the original bytes.
 */
package ch.admin.suis.pdftools;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Attaches documents to an existing document
 *
 */
public class PdfAttacher {

	private static final Logger LOGGER = Logger.getLogger(PdfAttacher.class);

	/**
	 * Attaches additional document as forms to one originaldocument
	 *
	 * @param original
	 * @param attachment
	 *
	 * @return Attached document
	 */
	public byte[] attachDocumentAsForms(PdfReader original, PdfReader attachment) {
		// A missing input is a caller error and throws; failures inside iText below are only
		// logged and give null instead.
		if (original == null) {
			throw new RuntimeException("Original document not set");
		}
		if (attachment == null) {
			throw new RuntimeException("Attachment document not set");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PdfCopyFields copy;
		try {
			// PdfCopyFields keeps the form fields of both inputs, and the attachment's pages
			// follow the original's pages; the output is complete only after close, so toByteArray
			// must come after it.
			copy = new PdfCopyFields(baos);
			copy.addDocument(original);
			copy.addDocument(attachment);
			copy.close();
		} catch (Exception de) {
			LOGGER.error("Error attaching document", de);
			return null;
		}

		return baos.toByteArray();
	}

	/**
	 * Attaches an additional document to the original document
	 *
	 * @param original
	 * @param attachment
	 * @param maxPages
	 *            defines the maximum count of attached pages from an additional
	 *            document 0 means to append the entire document
	 * @return Attached document
	 */
	public byte[] attachDocument(PdfReader original, PdfReader attachment, int maxPages) {
		if (original == null) {
			throw new RuntimeException("Original document not set");
		}
		if (attachment == null) {
			throw new RuntimeException("Attachment document not set");
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		PdfStamper stamper;
		try {
			// The true flag writes an incremental revision, and version 0 keeps the original's PDF
			// version header.
			stamper = new PdfStamper(original, result, (char) 0, true);
		} catch (DocumentException de) {
			LOGGER.error("Error creating new revision of input file", de);
			return null;
		} catch (IOException ioe) {
			LOGGER.error("Error creating new revision of input file", ioe);
			return null;
		}

		// The page count is read before any insertion, so attachment page n lands at numPages + n;
		// for example, a 3-page original and a 2-page attachment give new pages 4 and 5.
		int numPages = original.getNumberOfPages();
		int numPagesAttachment = attachment.getNumberOfPages();

		// A maxPages of zero or less, or one not below the attachment's page count, copies every
		// page; for example, maxPages 2 on a 5-page attachment copies pages 1 and 2 only.
		if (maxPages > 0 && maxPages < numPagesAttachment) {
			numPagesAttachment = maxPages;
		}

		for (int page = 1; page <= numPagesAttachment; page++) {
			int attachmentRotation = attachment.getPageRotation(page);
			Rectangle attachmentRotatedSize = attachment.getPageSizeWithRotation(page);

			// The new page takes the rotated size, so a landscape attachment page gets a landscape
			// page to be drawn upright on.
			stamper.insertPage(numPages + page, attachmentRotatedSize);
			PdfImportedPage revision = stamper.getImportedPage(attachment, page);
			// The imported page is drawn into the under layer of the freshly inserted page, which
			// has no other content.
			PdfContentByte under = stamper.getUnderContent(numPages + page);
			// A quarter-turned page is drawn with the matrix (0,-1,1,0) shifted up by the rotated
			// height (90) or with (0,1,-1,0) shifted right by the rotated width (270), a half-turned
			// one with (-1,0,0,-1) shifted by both, so it stays inside the page; an unrotated page
			// is drawn unchanged.
			if (attachmentRotation == 90) {
				under.addTemplate(revision, 0, -1, 1, 0, 0, attachmentRotatedSize.getHeight());
			} else if (attachmentRotation == 270) {
				under.addTemplate(revision, 0, 1, -1, 0, attachmentRotatedSize.getWidth(), 0);
			} else if (attachmentRotation == 180) {
				under.addTemplate(revision, -1, 0, 0, -1, attachmentRotatedSize.getWidth(),
						attachmentRotatedSize.getHeight());
			} else {
				under.addTemplate(revision, 1, 0, 0, 1, 0, 0);
			}
		}

		try {
			// Closing the stamper writes the revision into result, so it must run before
			// toByteArray; closing a ByteArrayOutputStream itself has no effect.
			stamper.close();
			result.close();
		} catch (IOException ioe) {
			LOGGER.error("Error attaching document", ioe);
			return null;
		} catch (DocumentException de) {
			LOGGER.error("Error attaching document", de);
			return null;
		}

		return result.toByteArray();
	}

	/**
	 * Insert attachment to pdf
	 *
	 * @param original
	 * @param attachment
	 * @param filename
	 * @param description
	 * @return Attached document
	 */
	public byte[] insertAttachment(PdfReader original, byte[] attachment, String filename, String description) {
		if (original == null) {
			throw new RuntimeException("Original document not set");
		}
		if (attachment == null) {
			throw new RuntimeException("Attachment document not set");
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		PdfStamper stamper;
		try {
			stamper = new PdfStamper(original, result, (char) 0, true);
		} catch (DocumentException de) {
			LOGGER.error("Error creating new revision of input file", de);
			return null;
		} catch (IOException ioe) {
			LOGGER.error("Error creating new revision of input file", ioe);
			return null;
		}

		try {
			// The bytes are embedded directly, with no file path to read from; filename is the
			// name shown for the attachment, and description is its description.
			stamper.addFileAttachment(description, attachment, null, filename);
			stamper.close();
			result.close();
		} catch (IOException ioe) {
			LOGGER.error("Error attaching document", ioe);
			return null;
		} catch (DocumentException de) {
			LOGGER.error("Error attaching document", de);
			return null;
		}

		return result.toByteArray();
	}

	/**
	 * Attaches an empty page to the original document
	 *
	 * @param original
	 * @return Attached document
	 */
	public byte[] attachEmptyPage(PdfReader original) {
		if (original == null) {
			throw new RuntimeException("Original document not set");
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		PdfStamper stamper;
		try {
			stamper = new PdfStamper(original, result, (char) 0, true);
		} catch (DocumentException de) {
			LOGGER.error("Error creating new revision of input file", de);
			return null;
		} catch (IOException ioe) {
			LOGGER.error("Error creating new revision of input file", ioe);
			return null;
		}

		try {
			// The blank page goes after the last page and takes the size of page 1.
			stamper.insertPage(original.getNumberOfPages() + 1, original.getPageSize(1));
			stamper.close();
			result.close();
		} catch (IOException ioe) {
			LOGGER.error("Error attaching document", ioe);
			return null;
		} catch (DocumentException de) {
			LOGGER.error("Error attaching document", de);
			return null;
		}

		return result.toByteArray();
	}

	/**
	 * deletes a page in document and keeps the attachments
	 *
	 * @param original
	 * @param pageNumber
	 * @return modified document
	 */
	public byte[] deletePage(PdfReader original, int pageNumber) {
		if (original == null) {
			throw new RuntimeException("Original document not set");
		}
		// Page numbers are 1-based; a pageNumber of 0 passes this check but matches no page in the
		// loop below, so every page is copied.
		if (pageNumber < 0 || pageNumber > original.getNumberOfPages()) {
			throw new RuntimeException("Page number not valid");
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		PdfCopy writer;
		Document document;
		try {
			// The document starts with page 1's rotated size and must be open before PdfCopy
			// receives any pages.
			document = new Document(original.getPageSizeWithRotation(1));
			writer = new PdfCopy(document, result);
			document.open();
		} catch (DocumentException de) {
			LOGGER.error("Error creating new revision of input file", de);
			return null;
		}

		PdfImportedPage page = null;
		try {
			for (int i = 1; i <= original.getNumberOfPages(); i++) {
				// Every page is imported, but the one equal to pageNumber is skipped; for example,
				// deleting page 2 of 4 keeps pages 1, 3 and 4.
				page = writer.getImportedPage(original, i);
				if (i != pageNumber) {
					writer.addPage(page);
				}
			}
			// XMP metadata is carried over, because PdfCopy starts a fresh document.
			writer.setXmpMetadata(original.getMetadata());
			// A missing names tree, embedded-files dictionary or EF entry throws inside this block
			// and is only logged at debug level, so the document is still written, just without
			// attachments.
			try {
				PdfDictionary root = original.getCatalog();
				PdfDictionary documentnames = root.getAsDict(PdfName.NAMES);
				PdfDictionary embeddedfiles = documentnames.getAsDict(PdfName.EMBEDDEDFILES);
				PdfArray filespecs = embeddedfiles.getAsArray(PdfName.NAMES);
				List<String> attachments = new ArrayList<String>();
				int filespecIndex = 0;
				// The Names array alternates a name string and a file-spec dictionary, so each
				// pass consumes two entries and discards the string.
				while (filespecIndex < filespecs.size()) {
					filespecs.getAsString(filespecIndex++);
					PdfDictionary filespec = filespecs.getAsDict(filespecIndex++);
					PdfDictionary refs = filespec.getAsDict(PdfName.EF);
					// Each EF key, such as F or UF, selects both the embedded stream and the
					// file-spec string under the same key, which serves as the file name.
					for (Object key : refs.getKeys()) {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						String name = filespec.getAsString((PdfName) key).toString();
						PRStream stream = (PRStream) PdfReader.getPdfObject(refs.getAsIndirectObject((PdfName) key));
						bout.write(PdfReader.getStreamBytes(stream));
						bout.close();
						// The attachments list keeps one copy per name; for example, F and UF
						// entries that both read a.txt are embedded once.
						if (!attachments.contains(name)) {
							LOGGER.debug("Copy attachment " + name);
							attachments.add(name);
							writer.addFileAttachment("", bout.toByteArray(), null, name);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.debug("Cannot copy attachments or no attachments found");
			}
			// The document is closed before the writer so that the last page is flushed into
			// result before toByteArray.
			document.close();
			writer.close();
			result.close();
		} catch (Exception e) {
			LOGGER.error("Error attaching document", e);
			return null;
		}
		return result.toByteArray();
	}

	/**
	 *
	 * utility-method to extract attachments from PDF.
	 *
	 * @param reader
	 * @return hashtable with filenames as keys and filecontent as content.
	 *
	 * @throws IOException
	 */
	public Dictionary<String, byte[]> extractAttachments(PdfReader reader) throws IOException {
		// The result maps each file name to the bytes of its embedded stream.
		Dictionary<String, byte[]> attachments = new Hashtable<String, byte[]>();
		PdfDictionary root = reader.getCatalog();
		// A document without a names tree or embedded files gives an empty table.
		PdfDictionary documentnames = root.getAsDict(PdfName.NAMES);
		if (documentnames == null || documentnames.get(PdfName.EMBEDDEDFILES) == null) {
			return attachments;
		}
		PdfDictionary embeddedfiles = documentnames.getAsDict(PdfName.EMBEDDEDFILES);
		PdfArray filespecs = embeddedfiles.getAsArray(PdfName.NAMES);
		// The counter advances inside the body, by two per name and file-spec pair.
		for (int i = 0; i < filespecs.size();) {
			/* filespecs -1 Wert=Dateiname 2 Wert=Dateiinhalt (Stream) */
			filespecs.getAsString(i++);
			PdfDictionary filespec = filespecs.getAsDict(i++);
			PdfDictionary refs = filespec.getAsDict(PdfName.EF);
			// Unlike in deletePage, a repeated name is not skipped here: put overwrites it, so the
			// bytes read last under that name are kept.
			for (Object key : refs.getKeys()) {
				String name = filespec.getAsString((PdfName) key).toString();
				LOGGER.debug("file attachment: " + name);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PRStream stream = (PRStream) PdfReader.getPdfObject(refs.getAsIndirectObject((PdfName) key));
				bos.write(PdfReader.getStreamBytes(stream));
				bos.close();
				attachments.put(name, bos.toByteArray());
			}
		}
		return attachments;
	}
}
