package ch.admin.suis.client.core.common;

import ch.admin.suis.client.core.service.to.FileReport;
import ch.admin.suis.client.core.service.to.PdfEntry;
import ch.admin.suis.client.core.service.to.ValidationResponseV2;
import ch.admin.suis.security.tools.pdf.PdfAttacher;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * Class containing several utility functions for PDF.
 * 
 */
public class PdfUtil {

	private final static Logger LOGGER = Logger.getLogger(PdfUtil.class);

	/**
	 * Lists all signatures contained in a PDF (both signature and timestamp as well as signatures contained
	 * inside the PDF by PDF container (embedded pdfs)).
	 * 
	 * @param pdfFile
	 * @return the root PdfEntry containing the full file in a byte[], its signature-names and the embedded
	 *         PDFs with their signature-names as children
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static PdfEntry listSignatures(File pdfFile) throws IOException, FileNotFoundException {
		// Recurses into embedded PDFs by default.
		return listSignatures(pdfFile, true);
	}

	/**
	 * Retrieves all names of all signatures/timestamps (hence the name
	 * signature/timestamp is used interchangeably) that may or may not be contained
	 * inside of a PDF file. If no signatures are contained in the PDF the entry has
	 * no signature children. If recurse is set and this file contains embedded PDF
	 * (aka PDF-Container) then these files are also checked for signatures.
	 * 
	 * @param pdfFile
	 * @param recurse
	 * @return the root PdfEntry containing the full file in a byte[] and the signature-names as children
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static PdfEntry listSignatures(File pdfFile, boolean recurse) throws FileNotFoundException, IOException {
		LOGGER.debug("Listing signatures of file: " + pdfFile);

		// The whole file is read into memory because the root entry keeps the full bytes.
		FileInputStream fis = new FileInputStream(pdfFile);
		try {
			byte[] arr = IOUtils.toByteArray(fis);
			// The second close in finally is harmless; closing a FileInputStream twice is allowed.
			fis.close();
			return listSignatures(pdfFile.getName(), arr, recurse);
		} finally {
			// ensure that the fis is closed
			fis.close();
		}

	}

	/**
	 * Retrieves all names of all signatures/timestamps (hence the name
	 * signature/timestamp is used interchangeably) that may or may not be contained
	 * inside of a PDF file. If no signatures are contained in the PDF the entry has
	 * no signature children. If recurse is set and this file contains embedded PDF
	 * (aka PDF-Container) then these files are also checked for signatures.
	 * 
	 * @param fileName
	 * @param pdfAsArr
	 * @param recurse
	 * @return the root PdfEntry containing the full file in a byte[] and the signature-names as children
	 * @throws IOException
	 */
	public static PdfEntry listSignatures(String fileName, byte[] pdfAsArr, boolean recurse) throws IOException {
		// create Root Node
		PdfEntry root = new PdfEntry(fileName, true);
		root.setFilePart(pdfAsArr);

		PdfReader reader = new PdfReader(pdfAsArr);
		AcroFields af = reader.getAcroFields();

		ArrayList<String> names = af.getSignatureNames();
		for (String signName : names) {
			PdfEntry subNode = new PdfEntry(signName, false);
			root.addChild(subNode);
		}

		// Without recursion only top-level signature names are listed.
		if (!recurse) {
			reader.close();
			return root;
		}

		PdfAttacher attacher = new PdfAttacher();

		PdfArray filespecs = null;
		PdfDictionary rootDict = reader.getCatalog();
		PdfDictionary documentnames = rootDict.getAsDict(PdfName.NAMES);
		// if there is no 'Names' key, there probably are no attachments either.
		if (documentnames != null) {
			PdfDictionary embeddedfiles = documentnames.getAsDict(PdfName.EMBEDDEDFILES);
			if (embeddedfiles != null) {
				filespecs = embeddedfiles.getAsArray(PdfName.NAMES);
			}
		}

		if (filespecs != null) {
			Map<String, PRStream> attachments = attacher.extractAttachments(reader);

			for (Map.Entry<String, PRStream> attachment : attachments.entrySet()) {
				String nextFileName = attachment.getKey();

				// Only the last path component of the attachment name is kept, so two attachments
				// in different folders can share a name.
				String onlyName = new File(nextFileName).getName();
				PdfEntry subFile = new PdfEntry(onlyName, true);
				root.addChild(subFile);
				byte[] data = attacher.readAttachment(attachment.getValue());
				subFile.setFilePart(data);

				// An attachment that is not a readable PDF still appears as a file entry with no
				// signature children.
				try (PdfReader attachmentReader = new PdfReader(data)) {
					AcroFields afSub = attachmentReader.getAcroFields();
					List<String> namesSub = afSub.getSignatureNames();
					for (String signName : namesSub) {
						PdfEntry subSig = new PdfEntry(signName, false);
						subFile.addChild(subSig);
					}
				} catch (IOException ioe) {
					// attachments that cannot be read as PDF are kept without signature names
					LOGGER.debug("IOException occurred trying to extract pdf : " + onlyName, ioe);
				}
			}
		}

		reader.close();
		return root;
	}

	/**
	 * Writes a container PDF with the given name and returns a File pointing to it.
	 * You may use this method to create a File object for the
	 * {@link #writeReportV2(String, List)} method.
	 * 
	 * @param fileNameReport
	 * @return a File with the given name
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static File createContainerPdf(String fileNameReport)
			throws FileNotFoundException, DocumentException, IOException {
		// The container has one text page; attachments are added to it later by writeReportV2.
		Document document = new Document();
		FileOutputStream fos = new FileOutputStream(fileNameReport);

		PdfWriter writer = PdfWriter.getInstance(document, fos);
		document.open();
		Paragraph preface = new Paragraph();
		preface.add(new Paragraph("PDF container"));
		document.add(preface);

		document.newPage();
		document.close();
		writer.add(new Paragraph("test"));
		writer.flush();
		writer.close();
		fos.close();
		return new File(fileNameReport);
	}

	/**
	 * Takes a list of verification results and packs them as PDF attachments to a given file.
	 * 
	 * @param fileNameReport
	 * @param results
	 * @return a PDF with the given name and attachments.
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static File writeReportV2(String fileNameReport, List<ValidationResponseV2> results)
			throws FileNotFoundException, DocumentException, IOException {
		// The container file is rewritten once per result: each iteration reads the current file,
		// adds one attachment and writes the whole PDF back.
		File containerFile = createContainerPdf(fileNameReport);
		// z starts at 1 for the first result, giving e.g. "report.pdf" becoming "report_1_.pdf".
		int z = 0; // need to prevent overwriting of files with exact same name
		for (ValidationResponseV2 result : results) {
			z++;
			FileInputStream fis = new FileInputStream(containerFile);
			PdfReader containerReader = new PdfReader(IOUtils.toByteArray(fis));

			String newFileName = result.getPdfOutputFileName();
			// no file name given: derive it from the first document name
			if (StringUtils.isBlank(newFileName)) {
				// Throws IndexOutOfBoundsException when the result has no file reports.
				newFileName = result.getFileReports().get(0).getDocumentName();
				int lastDot = newFileName.lastIndexOf("."); // insert _z_ before the extension

				// Names without a dot keep no counter, so two such results may share a name.
				if (lastDot != -1) {
					StringBuilder builder = new StringBuilder(newFileName);
					builder.replace(lastDot, lastDot + 1, "_" + z + "_.");
					newFileName = builder.toString();
				}
			}
			PdfAttacher attacher = new PdfAttacher();
			byte[] res = attacher.insertAttachment(containerReader, result.getPdfReport(), newFileName, "");

			FileOutputStream fos = new FileOutputStream(containerFile);
			try {
				fos.write(res);
				fos.close();
				containerReader.close();
				fis.close();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
		LOGGER.info("Wrote report at location: " + containerFile.getAbsolutePath());
		return containerFile;
	}

	/**
	 * Calculates the end-to-end digest of all partial byteRanges of the
	 * PdfDictionary v.
	 * 
	 * @param v
	 *            PdfDictionary representing a signature in a PDF or a timestamp
	 * @param reader
	 * @param hashAlg
	 *            name of the digest algorithm
	 * @return the locally calculated digest over all byteRanges, or null on error
	 */
	public static byte[] byteRangeDigest(PdfDictionary v, PdfReader reader, String hashAlg) {

		// The ByteRange array holds pairs of start offset and length, e.g. [0 840 960 1200] covers
		// bytes 0-839 and 960-2159, skipping the signature contents.
		PdfArray b = v.getAsArray(PdfName.BYTERANGE); // find the byteRanges
		RandomAccessFileOrArray rf = reader.getSafeFile();
		try {
			MessageDigest digest = MessageDigest.getInstance(hashAlg);

			rf.reOpen(); // closed again in the finally block

			// Here we add all the byteRanges that need to be checked
			// into the digest.
			byte buf[] = new byte[8192];
			for (int k = 0; k < b.size(); ++k) {
				int start = b.getAsNumber(k).intValue();
				// k is advanced inside the loop to consume the length of each pair; an odd-sized
				// array throws and leads to null.
				int length = b.getAsNumber(++k).intValue();
				rf.seek(start);
				while (length > 0) {
					int rd = rf.read(buf, 0, Math.min(length, buf.length));
					// A short file ends reading early; the digest then covers fewer bytes and will
					// not match.
					if (rd <= 0) {
						break;
					}
					length -= rd;
					digest.update(buf, 0, rd);
				}
			}
			byte[] dig = digest.digest(); // get the digest of all the byteRanges
			PdfName sub = v.getAsName(PdfName.SUBFILTER);
			LOGGER.debug("Subfilter used: " + sub);
			// A missing SubFilter makes sub null and the NullPointerException is caught, so null
			// is returned.
			if (sub.equals(PdfName.ADBE_PKCS7_SHA1)) {
				// for adbe.pkcs7.sha1 the digest is hashed once more
				digest.update(dig);
				dig = digest.digest();
			}
			LOGGER.debug(hashAlg + " Digest length: " + dig.length * 8 + "bit");
			LOGGER.debug("Calculated local digest: " + PdfUtil.byteToHex(dig));
			return dig;
		} catch (Exception e) {
			LOGGER.error("Got an exception while trying to calculate the byteRangeDigest", e);
			return null;
		} finally {
			try {
				rf.close();
			} catch (Exception e) {
				
			}
		}
	}

	public static String byteToHex(byte[] b) {
		return new String(Hex.encode(b));
	}

	/**
	 * Verifies the signature given by the signatureName against the document it is
	 * signing using the security manager. An exception is thrown when no signature
	 * with the given name can be found in the file.
	 * 
	 * @param pdf
	 * @param signatureName
	 * @return true if the document has NOT been modified otherwise false
	 * @throws IOException
	 * @throws SignatureException
	 * @throws IllegalArgumentException
	 */
	public static boolean verifyIntegritySignature(InputStream pdf, String signatureName)
			throws IOException, SignatureException, IllegalArgumentException {
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdf);
			AcroFields af = reader.getAcroFields();
			ArrayList<String> names = af.getSignatureNames();

			Provider provider = SecurityProviderUtil.getBouncyCastleSecurityProvider();
			String providerName = provider != null ? provider.getName() : null;
			LOGGER.debug("Using provider: " + providerName);
			for (String sigName : names) {
				// we are interested in a single signature
				if (sigName.equalsIgnoreCase(signatureName)) {
					// Name comparison ignores case; the first matching signature is verified and
					// the rest are ignored.
					PdfPKCS7 pk = af.verifySignature(sigName, providerName);
					boolean isIntact = pk.verify();
					LOGGER.debug("Document unmodified: " + isIntact);
					return isIntact;
				}
			}
			// no signature with the given name in this file

			throw new IllegalArgumentException(
					"The requested signature with the given signatureName was not found in the file!");
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Verifies the signatures in file using the security manager. All signatures are verified individually.
	 * False is only returned when at least one of the signatures is invalid.
	 * 
	 * 
	 * @param pdf
	 * @return true if the document has NOT been modified otherwise false
	 * @throws IOException
	 * @throws SignatureException
	 */
	public static boolean verifyIntegrityFile(InputStream pdf) throws IOException, SignatureException {
		// A file with no signatures returns true.
		PdfReader reader = null;
		try {
			reader = new PdfReader(pdf);
			AcroFields af = reader.getAcroFields();
			ArrayList<String> names = af.getSignatureNames();

			Provider provider = SecurityProviderUtil.getBouncyCastleSecurityProvider();
			String providerName = provider != null ? provider.getName() : null;
			LOGGER.debug("Using provider: " + providerName);
			for (String sigName : names) {

				// Stops at the first signature that fails.
				PdfPKCS7 pk = af.verifySignature(sigName, providerName);
				boolean isIntact = pk.verify();
				if (!isIntact) {
					return false;
				}
			}
			return true;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Returns true if there has been any document modification after the last signature was placed.
	 * 
	 * @param reader
	 * @return true if no signature covers the whole document
	 */
	public static boolean docModifiedAfterLastSignature(PdfReader reader) {
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		// Also true when the file has no signatures at all.
		boolean oneCoversAll = false;
		// Try to find at least one signature that is signing the entire document
		for (int k = 0; k < names.size(); ++k) {
			String name = names.get(k);
			if (af.signatureCoversWholeDocument(name)) {
				oneCoversAll = true;
			}
		}
		return !oneCoversAll;
	}

	/**
	 * Takes a list of signature names and returns them ordered by revision (oldest to latest)
	 * 
	 * @param acroFields
	 * @param names
	 * @return list of names in ascending revision order
	 */
	public static List<String> orderSignatures(AcroFields acroFields, List<String> names) {
		Map<Integer, String> revisions = new HashMap<>();
		for (String name : names) {
			if (name != null) {
				// key each signature by its revision
				revisions.put(acroFields.getRevision(name) - 1, name);
			}
		}
		TreeSet<Integer> orderedKeySet = new TreeSet<>(revisions.keySet());
		List<String> orderedSignatures = new ArrayList<>();
		for (Integer currentKey : orderedKeySet) {
			orderedSignatures.add(revisions.get(currentKey));
		}
		return orderedSignatures;
	}

}
