package ch.admin.suis.security.tools.pdf;

import ch.admin.suis.security.tools.util.PdfCleaner;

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
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utility around iText readers that appends pages, forms or embedded files to a PDF, or removes
 * them, returning new bytes. Every public writer method returns null instead of throwing when
 * iText fails, so callers must check for null.
 */
public class PdfAttacher {
  /** the logger object for PdfAttacher. */
  private static final Logger LOGGER = Logger.getLogger(PdfAttacher.class);

  /** error message for missing original document. */
  private static final String MISSING_DOC = "Original document not set";
  /** error message for missing attachment document. */
  private static final String MISSING_ATTACHMENT = "Attachment document not set";
  /** error message for an error occurring during the attaching of the document. */
  private static final String ERROR_ATTACH = "Error attaching document";
  /** error message for an error occurring during the initial reading of the input file. */
  private static final String ERROR_REVISION = "Error creating new revision of input file";

  /**
   * @param original
   *          the original pdf.
   * @param attachment
   *          the pdf to attach.
   * @return A PDF, that contains all non-FORM pages of the original and the full attachment as
   *         FORMs.
   */
  public byte[] attachDocumentAsForms(final PdfReader original, final PdfReader attachment) {
    if (original == null) {
      throw new IllegalArgumentException(MISSING_DOC);
    }
    if (attachment == null) {
      throw new IllegalArgumentException(MISSING_ATTACHMENT);
    }
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // PdfCopyFields merges the AcroForm fields of both readers into one form, in the order the
      // documents are added.
      final PdfCopyFields copy = new PdfCopyFields(baos);
      copy.addDocument(original);
      copy.addDocument(attachment);
      copy.close();
    } catch (final Exception de) {
      LOGGER.error(ERROR_ATTACH, de);
      return null;
    }
    return baos.toByteArray();
  }

  /**
   * @param original
   *          the original pdf.
   * @param attachment
   *          the pdf to attach.
   * @param maxPages
   *          the maximum of pages of the attachment (0 for all)
   * @return the attached pdf.
   */
  public byte[] attachDocument(final PdfReader original, final PdfReader attachment, final int maxPages) {
    if (original == null) {
      throw new IllegalArgumentException(MISSING_DOC);
    }
    if (attachment == null) {
      throw new IllegalArgumentException(MISSING_ATTACHMENT);
    }

    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    PdfStamper stamper;
    try {
      // The true flag opens the stamper in append mode, so changes are written as an incremental
      // revision after the unchanged original bytes. That keeps any existing signature over the
      // earlier revision intact.
      stamper = new PdfStamper(original, result, (char) 0, true);
    } catch (final Exception e) {
      LOGGER.error(ERROR_REVISION, e);
      return null;
    }

    // Runs on every stamper before any content is added, the same as in the other stamping
    // methods.
    PdfCleaner.cleanPdf(stamper);

    // Taken before any insertion, so numPages + page always points just past the original pages.
    // With 3 original pages, attachment page 1 lands on page 4.
    final int numPages = original.getNumberOfPages();
    int numPagesAttachment = attachment.getNumberOfPages();
    // A maxPages of zero or less means all pages. A value above the attachment's page count is
    // also ignored, so getPageRotation is never asked for a page that does not exist.
    if (maxPages > 0 && maxPages < numPagesAttachment) {
      numPagesAttachment = maxPages;
    }
    for (int page = 1; page <= numPagesAttachment; page++) {
      final int attachmentRotation = attachment.getPageRotation(page);
      final Rectangle attachmentRotatedSize = attachment.getPageSizeWithRotation(page);
      // The new page is created with the rotated size so its width and height match how the
      // attachment page is viewed.
      stamper.insertPage(numPages + page, attachmentRotatedSize);
      final PdfImportedPage revision = stamper.getImportedPage(attachment, page);
      final PdfContentByte under = stamper.getUnderContent(numPages + page);
      // For 90 degrees the matrix (0,-1,1,0) turns the content a quarter turn. The y offset of the
      // rotated height moves it back into the visible area: an A4 page at 90 degrees has a rotated
      // height of 595, so the offset is 595. For 270 degrees the matrix (0,1,-1,0) turns it the
      // other way, and the x offset of the rotated width does the same. For 180 degrees the matrix
      // (-1,0,0,-1) turns it half round, offset by both.
      if (attachmentRotation == 90) {
        under.addTemplate(revision, 0, -1, 1, 0, 0, attachmentRotatedSize.getHeight());
      } else if (attachmentRotation == 270) {
        under.addTemplate(revision, 0, 1, -1, 0, attachmentRotatedSize.getWidth(), 0);
      } else if (attachmentRotation == 180) {
        under.addTemplate(revision, -1, 0, 0, -1, attachmentRotatedSize.getWidth(),
            attachmentRotatedSize.getHeight());
      } else {
        // Identity matrix: pages at 0 degrees are placed unchanged at the origin.
        under.addTemplate(revision, 1f, 0, 0, 1, 0, 0);
      }
    }
    try {
      // The stamper has to be closed before the bytes are read, because the revision is only
      // written to the stream when it closes.
      stamper.close();
      result.close();
    } catch (final Exception e) {
      LOGGER.error(ERROR_ATTACH, e);
      return null;
    }

    return result.toByteArray();
  }

  /**
   * @param original
   *          the original pdf.
   * @param attachment
   *          the attachment.
   * @param filename
   *          the name of the attachment.
   * @param description
   *          the description of the attachment.
   * @return the attached pdf.
   */
  public byte[] insertAttachment(final PdfReader original, final byte[] attachment,
      final String filename, final String description) {
    if (original == null) {
      throw new IllegalArgumentException(MISSING_DOC);
    }
    if (attachment == null) {
      throw new IllegalArgumentException(MISSING_ATTACHMENT);
    }
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    PdfStamper stamper;
    try {
      stamper = new PdfStamper(original, result, (char) 0, true);
      // Asks the viewer to open with the attachments panel shown, so the embedded file is visible
      // straight away.
      stamper.setViewerPreferences(PdfWriter.PageModeUseAttachments);
    } catch (final Exception e) {
      LOGGER.error(ERROR_REVISION, e);
      return null;
    }

    PdfCleaner.cleanPdf(stamper);

    try {
      // The file spec is built from the raw bytes, so the null passed here as the file path is
      // never read from disk.
      stamper.addFileAttachment(description, attachment, null, filename);
      stamper.close();
      result.close();
    } catch (final Exception e) {
      LOGGER.error(ERROR_ATTACH, e);
      return null;
    }

    return result.toByteArray();
  }

  /**
   * @param original
   *          the input file, that should be attached to.
   * @return the original file with an Empty Page appended.
   */
  public byte[] attachEmptyPage(final PdfReader original) {
    if (original == null) {
      throw new IllegalArgumentException(MISSING_DOC);
    }

    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    PdfStamper stamper;
    try {
      stamper = new PdfStamper(original, result, (char) 0, true);
    } catch (final Exception e) {
      LOGGER.error(ERROR_REVISION, e);
      return null;
    }

    PdfCleaner.cleanPdf(stamper);

    try {
      // The blank page uses the size of page 1, not the last page. This throws if the original has
      // no pages.
      stamper.insertPage(original.getNumberOfPages() + 1, original.getPageSize(1));
      stamper.close();
      result.close();
    } catch (final Exception e) {
      LOGGER.error(ERROR_ATTACH, e);
      return null;
    }

    return result.toByteArray();
  }

  /**
   * @param original
   *          the input file, that should be stripped of a certain page.
   * @param pageNumber
   *          the <strong>one</strong> indexed page to delete.
   * @return the deleted file.
   */
  public byte[] deletePage(final PdfReader original, final int pageNumber) {
    if (original == null) {
      throw new IllegalArgumentException(MISSING_DOC);
    }

    // Pages are one-based, yet 0 passes this check. With 0, no page matches in the loop below and
    // every page is copied.
    if (pageNumber < 0 || pageNumber > (original.getNumberOfPages())) {
      throw new IllegalArgumentException("Page number not valid");
    }
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    PdfImportedPage page = null;
    Document document;
    PdfCopy writer;
    int i = 1;
    try {
      // The initial document size comes from page 1. PdfCopy keeps each imported page's own size.
      document = new Document(original.getPageSizeWithRotation(1));
      writer = new PdfCopy(document, result);
      document.open();
    } catch (final DocumentException de) {
      LOGGER.error(ERROR_REVISION, de);
      return null;
    }

    try {
      while (i <= original.getNumberOfPages()) {
        page = writer.getImportedPage(original, i);
        // Every page is still imported, but the page to drop is just never added.
        if (i != pageNumber) {
          writer.addPage(page);
        }
        i++;
      }
      // PdfCopy does not carry over the catalog, so the XMP metadata and the attachments are moved
      // across by hand here.
      writer.setXmpMetadata(original.getMetadata());

      copyAttachments(original, writer);

      document.close();
      writer.close();
      result.close();
    } catch (final Exception e) {
      LOGGER.error(ERROR_ATTACH, e);
      return null;
    }

    return result.toByteArray();

  }

  /**
   * Copies embedded files from the flat Names array of the EmbeddedFiles tree into the new
   * document. Any missing entry along the way, such as a document with no attachments, throws; the
   * catch turns that into a debug message and copies nothing. Only a flat tree is read, so
   * attachments held in Kids nodes are not copied.
   */
  private void copyAttachments(final PdfReader original, final PdfCopy writer) {
    try {
      final PdfDictionary root = original.getCatalog();
      final PdfDictionary documentnames = root.getAsDict(PdfName.NAMES);
      @SuppressWarnings("deprecation")
      final PdfDictionary embeddedfiles = documentnames.getAsDict(PdfName.EMBEDDEDFILES);
      @SuppressWarnings("deprecation")
      final PdfArray filespecs = embeddedfiles.getAsArray(PdfName.NAMES);
      final List<String> attachments = new ArrayList<String>();
      int i = 0;
      // The Names array alternates between a key string and a file spec dictionary. Each pass uses
      // up two entries, and the key string is read and thrown away.
      while (i < filespecs.size()) {
        filespecs.getAsString(i++);
        final PdfDictionary filespec = filespecs.getAsDict(i++);
        @SuppressWarnings("deprecation")
        final PdfDictionary refs = filespec.getAsDict(PdfName.EF);
        // EF can hold a stream for several name keys such as F and UF. The same name appears under
        // each key, so the list below keeps only one attachment per name.
        for (final Object key : refs.getKeys()) {
          final ByteArrayOutputStream bout = new ByteArrayOutputStream();
          // The filename is read from the file spec under the same key that the stream has in EF.
          final String name = filespec.getAsString((PdfName) key).toString();
          final PRStream stream = (PRStream) PdfReader.getPdfObject(refs
              .getAsIndirectObject((PdfName) key));
          bout.write(PdfReader.getStreamBytes(stream));
          bout.close();
          if (!attachments.contains(name)) {
            LOGGER.debug("Copy attachment " + name);
            attachments.add(name);
            // The description of the original attachment is not kept; an empty one is written
            // instead.
            writer.addFileAttachment("", bout.toByteArray(), null, name);
          }

        }
      }
    } catch (final Exception e) {
      LOGGER.debug("Cannot copy attachments or no attachments found");
    }

  }

  /**
   * @param reader
   *          the pdf reader.
   * @return A map containing the names of the embedded attachments as keys and the corresponding
   *         {@link PRStream} objects as values
   * @throws IOException
   *           if the embedded attachments cannot be extracted.
   */
  public Map<String, PRStream> extractAttachments(final PdfReader reader) throws IOException {
    final Map<String, PRStream> attachments = new HashMap<String, PRStream>();
    final PdfDictionary root = reader.getCatalog();
    final PdfDictionary documentnames = root.getAsDict(PdfName.NAMES);
    // Returns an empty map when there is no Names dictionary or no EmbeddedFiles in it.
    if (documentnames == null || documentnames.get(PdfName.EMBEDDEDFILES) == null) {
      LOGGER.debug("no attachments found");
      return attachments;
    }
    @SuppressWarnings("deprecation")
    final PdfDictionary embeddedfiles = documentnames.getAsDict(PdfName.EMBEDDEDFILES);
    @SuppressWarnings("deprecation")
    final PdfArray filespecs = embeddedfiles.getAsArray(PdfName.NAMES);
    int i = 0;
    while (i < filespecs.size()) {
      filespecs.getAsString(i++);
      final PdfDictionary filespec = filespecs.getAsDict(i++);
      @SuppressWarnings("deprecation")
      final PdfDictionary refs = filespec.getAsDict(PdfName.EF);
      for (final Object key : refs.getKeys()) {
        final String name = filespec.getAsString((PdfName) key).toString();
        final PRStream stream = (PRStream) PdfReader.getPdfObject(refs
            .getAsIndirectObject((PdfName) key));
        // A duplicate name replaces the earlier stream, so only the last one stays in the map.
        attachments.put(name, stream);
      }
    }
    return attachments;
  }

  /**
   * @param stream
   *          the embedded attachment stream.
   * @return the raw bytes of the unzipped attachment.
   * @throws IOException
   *           if the bytes could not be read.
   */
  public byte[] readAttachment(final PRStream stream) throws IOException {
    // Returns the bytes after the stream filters are applied, not the raw compressed bytes.
    return PdfReader.getStreamBytes(stream);
  }


  /**
   * 
   * @param original
   *          the document to remove the attached file from.
   * @param attachmentName
   *          the file name of the attachement to delete.
   * @return a pdf, that contains all pages of the original as well as the attachments from the
   *         original without the attachment, which should be removed.
   */
  public byte[] deleteAttachment(final PdfReader original, final String attachmentName) {
    // Copies every page and every attachment except those whose name equals attachmentName. There
    // is no null check here, so a null original throws a NullPointerException before the try
    // block.
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    PdfImportedPage page = null;
    Document document;
    PdfCopy writer;
    int i = 1;
    try {
      document = new Document(original.getPageSizeWithRotation(1));
      writer = new PdfCopy(document, result);
      document.open();
    } catch (final DocumentException de) {
      LOGGER.error(ERROR_REVISION, de);
      return null;
    }

    try {
      while (i <= original.getNumberOfPages()) {
        page = writer.getImportedPage(original, i);
        writer.addPage(page);
        i++;
      }
      writer.setXmpMetadata(original.getMetadata());

      // copy attachments to result pdf
      try {
        final PdfDictionary root = original.getCatalog();
        final PdfDictionary documentnames = root.getAsDict(PdfName.NAMES);
        @SuppressWarnings("deprecation")
        final PdfDictionary embeddedfiles = documentnames.getAsDict(PdfName.EMBEDDEDFILES);
        @SuppressWarnings("deprecation")
        final PdfArray filespecs = embeddedfiles.getAsArray(PdfName.NAMES);
        final List<String> attachments = new ArrayList<String>();
        int filespecIndex = 0;
        while (filespecIndex < filespecs.size()) {
          filespecs.getAsString(filespecIndex++);
          final PdfDictionary filespec = filespecs.getAsDict(filespecIndex++);
          @SuppressWarnings("deprecation")
          final PdfDictionary refs = filespec.getAsDict(PdfName.EF);
          for (final Object key : refs.getKeys()) {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final String name = filespec.getAsString((PdfName) key).toString();
            final PRStream stream = (PRStream) PdfReader.getPdfObject(refs
                .getAsIndirectObject((PdfName) key));
            bout.write(PdfReader.getStreamBytes(stream));
            bout.close();
            // Matches on the exact name, case included. Every stream with that name is dropped,
            // and the document comes out unchanged if no attachment matches.
            if (name.equals(attachmentName)) {
              LOGGER.debug("Remove attachment " + name);

            } else if (!attachments.contains(name)) {
              LOGGER.debug("Copy attachment " + name);
              attachments.add(name);
              writer.addFileAttachment("", bout.toByteArray(), null, name);
            }

          }
        }
      } catch (final Exception e) {
        LOGGER.debug("Cannot copy attachments or no attachments found");
      }


      document.close();
      writer.close();
      result.close();
    } catch (final Exception e) {
      LOGGER.error(ERROR_ATTACH, e);
      return null;
    }

    return result.toByteArray();
  }
}
