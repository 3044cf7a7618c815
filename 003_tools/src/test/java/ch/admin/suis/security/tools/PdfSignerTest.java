/*
 * Signs generated PDFs with one PKCS#12 signer and reads each result back through iText's
 * PdfReader and AcroFields. The checks cover whether signatures verify, where they are placed and
 * how they look, certification levels, encryption, placeholder size and loading the key store from
 * XML. The key store is built once for the class and shared, while each test makes fresh PdfSigner
 * objects, mostly through the signer helper, which passes the input as bytes. Output of one
 * signing is fed back as input to test repeat signing. Invalid settings are expected to fail with
 * PdfSignerException or, for setters that check at once, IllegalArgumentException.
 */
package ch.admin.suis.security.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.security.tools.keystore.SignerKeystore;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSignerTest {

    /**
     * JUnit fills this static field once for the class, so all tests here write into one shared
     * directory; the file names they use do not collide.
     */
    @TempDir
    static File dir;

    private static SignerKeystore keystore;

    /**
     * Built once for the class from TestData's cached signer, so the XML-configured test below
     * signs with the same certificate.
     */
    @BeforeAll
    static void keys() throws Exception {
        keystore = TestData.keystore(TestData.signer());
    }

    /**
     * Returns a signer whose input is the PDF as bytes; callers set any further options before
     * calling sign.
     */
    private static PdfSigner signer(byte[] pdf) {
        PdfSigner signer = new PdfSigner(keystore);
        signer.setInputFile(pdf);
        return signer;
    }

    /**
     * Fails the test unless the document holds exactly one signature, then returns that
     * signature's verification object, whose verify() tells whether it matches the signed bytes.
     */
    private static PdfPKCS7 onlySignature(PdfReader reader) {
        AcroFields fields = reader.getAcroFields();
        List<?> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        return fields.verifySignature((String) names.get(0));
    }

    @Test
    void signsVisiblyWithTextImageAndBackground() throws Exception {
        // Two pages, so the page check below shows that setSignOnLastPage chose page 2 and not
        // page 1.
        byte[] input = TestData.pdf(2, "Hello");
        File pdfFile = TestData.write(dir, "in.pdf", input);
        PdfSigner signer = new PdfSigner(keystore);
        // Only this test passes the input as a file path; the others pass bytes.
        signer.setInputFile(pdfFile.getAbsolutePath());
        signer.setSignatureReason("Approved");
        signer.setSignatureReasonLabel("Reason:");
        signer.setSignatureReasonLabelVisible(true);
        signer.setSignatureContact("tester@example.org");
        signer.setSignatureLocation("Bern");
        signer.setJpgImage(TestData.jpeg(dir, "image.jpg", Color.BLUE));
        signer.setJpgBackground(TestData.jpeg(dir, "background.jpg", Color.YELLOW));
        signer.setSignOnLastPage();
        signer.setProducerText("Test producer");
        byte[] signed = signer.sign();
        // Written out only so the output can be inspected; nothing reads this file back.
        Files.write(new File(dir, "signed.pdf").toPath(), signed);

        PdfReader reader = new PdfReader(signed);
        PdfPKCS7 pkcs7 = onlySignature(reader);
        assertTrue(pkcs7.verify());
        assertEquals("Approved", pkcs7.getReason());
        assertEquals("Bern", pkcs7.getLocation());
        assertEquals("SHA256", pkcs7.getHashAlgorithm());
        assertEquals(signer.getSignatureName(), reader.getAcroFields().getSignatureNames().get(0));
        assertTrue(reader.getAcroFields().signatureCoversWholeDocument(signer.getSignatureName()));
        float[] position = reader.getAcroFields().getFieldPositions(signer.getSignatureName());
        // getFieldPositions gives page, left, bottom, right and top for each widget, so index 0 is
        // the page number.
        assertEquals(2, (int) position[0]);
        // 30 mm from the left and from the top, 100 mm wide and high
        assertEquals(85, Math.round(position[1]));
        // 100 mm is 100 / 25.4 * 72 ≈ 283.46 points; added to the unrounded left edge it gives
        // 368.5, which rounds to 369, the same as 85 + 284.
        assertEquals(85 + 284, Math.round(position[3]));
        // PDF space counts upward from the page bottom, so a box 30 mm below the top has its top
        // edge at the page height minus 85.
        assertEquals(Math.round(reader.getPageSize(2).getHeight() - 85), Math.round(position[4]));
        String content = new String(signed, StandardCharsets.ISO_8859_1);
        // The raw bytes are read as ISO-8859-1 so that each byte maps to one char; a font embedded
        // as a subset carries a six-letter prefix before its name, so both forms are accepted.
        assertTrue(content.contains("/BaseFont/AAAAAA+Albany") || content.contains("/BaseFont/Albany"));
        // The stamper may append its own name after the given text, so only the start of Producer
        // is compared.
        assertTrue(((String) reader.getInfo().get("Producer")).startsWith("Test producer"));
        // a detached signature of no PDF/A input gets the large placeholder
        assertEquals(SignaturPlaceholderSizeDeterminator.DEFAULT_SIZE,
                reader.getAcroFields().getSignatureDictionary(signer.getSignatureName())
                        .getAsString(PdfName.CONTENTS).getOriginalBytes().length);
    }

    @Test
    void secondSignatureKeepsTheFirstValid() throws Exception {
        // The output of a default first signing is the input of the second, and the loop below
        // checks that both signatures still verify.
        byte[] once = signer(TestData.pdf(1, "Twice")).sign();
        PdfSigner second = signer(once);
        second.setSignatureBox(new SignatureBox(300, 100, 200, 80));
        second.setHideSignatureText(true);
        byte[] twice = second.sign();
        AcroFields fields = new PdfReader(twice).getAcroFields();
        assertEquals(2, fields.getSignatureNames().size());
        for (Object name : fields.getSignatureNames()) {
            assertTrue(fields.verifySignature((String) name).verify());
        }
        // The expected 300 and 180 fit a box read as left 300, bottom 100, width 200 and height
        // 80, with the top at 100 + 80.
        assertEquals(300, Math.round(fields.getFieldPositions(second.getSignatureName())[1]));
        assertEquals(180, Math.round(fields.getFieldPositions(second.getSignatureName())[4]));
    }

    @Test
    void invisibleSignatureInAnExistingFieldOrNone() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds an input that holds an empty signature field named Approval on page 1, so the
        // signer can fill an existing field by name.
        PdfStamper stamper = new PdfStamper(new PdfReader(TestData.pdf(1, "Field")), out);
        PdfFormField field = PdfFormField.createSignature(stamper.getWriter());
        field.setFieldName("Approval");
        field.setWidget(new Rectangle(100, 100, 300, 200), PdfAnnotation.HIGHLIGHT_INVERT);
        field.setFlags(PdfAnnotation.FLAGS_PRINT);
        stamper.addAnnotation(field, 1);
        stamper.close();

        PdfSigner inField = signer(out.toByteArray());
        inField.setSignatureFieldName("Approval");
        PdfReader reader = new PdfReader(inField.sign());
        // When a field name is set, getSignatureName reports that field's name.
        assertEquals("Approval", inField.getSignatureName());
        assertTrue(onlySignature(reader).verify());

        PdfSigner unknownField = signer(out.toByteArray());
        unknownField.setSignatureFieldName("Missing");
        // A name that matches no field in the document fails when sign runs, not when the name is
        // set.
        assertThrows(PdfSignerException.class, unknownField::sign);

        PdfSigner invisible = signer(TestData.pdf(1, "Invisible"));
        invisible.setSignatureVisible(false);
        PdfReader invisibleReader = new PdfReader(invisible.sign());
        float[] position = invisibleReader.getAcroFields().getFieldPositions(invisible.getSignatureName());
        // An invisible signature has a widget of zero width, so its left and right edges are
        // equal.
        assertEquals(position[1], position[3]);
        assertTrue(onlySignature(invisibleReader).verify());
    }

    @Test
    void certificationLevels() throws Exception {
        PdfSigner noChanges = signer(TestData.pdf(1, "Certified"));
        noChanges.setSignatureType(SignatureType.CERTIFICATION_NO_CHANGES_ALLOWED);
        byte[] certified = noChanges.sign();
        assertEquals(PdfSignatureAppearanceLevels.NO_CHANGES, new PdfReader(certified).getCertificationLevel());
        // A document certified with no changes allowed refuses any further signature, and the
        // message says it is certified.
        PdfSignerException refused = assertThrows(PdfSignerException.class, () -> signer(certified).sign());
        assertTrue(refused.getMessage().contains("certified"));

        PdfSigner formFilling = signer(TestData.pdf(1, "Form"));
        formFilling.setSignatureType(SignatureType.CERTIFICATION_FORM_FILLING_ALLOWED);
        byte[] form = formFilling.sign();
        assertEquals(PdfSignatureAppearanceLevels.FORM_FILLING, new PdfReader(form).getCertificationLevel());
        // Certification that allows form filling still permits a later signature, so signing again
        // leaves two.
        assertEquals(2, new PdfReader(signer(form).sign()).getAcroFields().getSignatureNames().size());
    }

    /** The levels PdfReader.getCertificationLevel reports. */
    private static final class PdfSignatureAppearanceLevels {
        /**
         * Same values as iText's certification constants, 1 forbidding changes and 2 allowing form
         * filling, so the asserts need no appearance object.
         */
        static final int NO_CHANGES = 1;
        static final int FORM_FILLING = 2;
    }

    @Test
    void passwordsProtectTheOutput() throws Exception {
        PdfSigner signer = signer(TestData.pdf(1, "Secret"));
        // With a user password set, the output is encrypted and opens only with that password.
        signer.setUserPassword("user");
        // The generated owner password is returned so the caller can keep it, and its length
        // equals the argument.
        String owner = signer.setGeneratedOwnerPassword(16);
        assertEquals(16, owner.length());
        byte[] signed = signer.sign();
        assertThrows(Exception.class, () -> new PdfReader(signed));
        PdfReader reader = new PdfReader(signed, "user".getBytes());
        assertTrue(reader.isEncrypted());
        assertTrue(onlySignature(reader).verify());
        // A fresh signer given no password cannot read the encrypted output, so signing it again
        // fails with PdfSignerException.
        assertThrows(PdfSignerException.class, () -> signer(signed).sign());
    }

    @Test
    void pdfA1InputGetsTheSmallPlaceholder() throws Exception {
        // Writes a PDF whose XMP metadata declares PDF/A part 1 through pdfaid:part; the test
        // expects this declaration to select the smaller placeholder.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        writer.setXmpMetadata(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf="
                + "\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" xmlns:pdfaid="
                + "\"http://www.aiim.org/pdfa/ns/id/\"><pdfaid:part>1</pdfaid:part></rdf:Description></rdf:RDF>"
                + "</x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
        document.open();
        document.add(new Paragraph("PDF/A"));
        document.close();
        PdfSigner signer = signer(out.toByteArray());
        signer.setHideSignatureText(true);
        PdfReader reader = new PdfReader(signer.sign());
        // The placeholder size is read back as the byte length of the signature's Contents string.
        assertEquals(SignaturPlaceholderSizeDeterminator.PDFA1_SIZE, reader.getAcroFields()
                .getSignatureDictionary(signer.getSignatureName()).getAsString(PdfName.CONTENTS)
                .getOriginalBytes().length);
    }

    @Test
    void rejectsBadPositionsAndInput() throws Exception {
        PdfSigner page = signer(TestData.pdf(1, "Page"));
        // Page 2 of a one-page document is rejected only when sign runs, with exactly this
        // message.
        page.setSignaturePage(2);
        assertEquals("Illegal page number", assertThrows(PdfSignerException.class, page::sign).getMessage());

        PdfSigner tooWide = signer(TestData.pdf(1, "Wide"));
        // 300 mm is wider than the 210 mm of an A4 page, so the box crosses the right border.
        tooWide.setSignatureWidthInMM(300);
        assertTrue(assertThrows(PdfSignerException.class, tooWide::sign).getMessage().contains("right border"));

        PdfSigner tooLow = signer(TestData.pdf(1, "Low"));
        // 250 mm down plus the 100 mm height the first test observes ends at 350 mm, beyond the
        // 297 mm height of A4.
        tooLow.setSignatureTopPositionInMM(250);
        assertTrue(assertThrows(PdfSignerException.class, tooLow::sign).getMessage().contains("Bottom border"));

        // Page 0 is refused by the setter itself, before any call to sign, unlike page 2 above.
        assertThrows(IllegalArgumentException.class, () -> tooLow.setSignaturePage(0));
        // A signer that never got an input fails at sign.
        assertThrows(PdfSignerException.class, () -> new PdfSigner(keystore).sign());
        PdfSigner both = signer(TestData.pdf(1, "Both"));
        // Setting a file path after the input was already given as bytes makes sign fail.
        both.setInputFile("other.pdf");
        assertThrows(PdfSignerException.class, both::sign);
    }

    @Test
    void signsWithKeystoreFromXmlConfiguration() throws Exception {
        // The XML names the PKCS#12 file by its name only, and the file lies in the same directory
        // as the XML.
        File p12 = TestData.p12(dir, TestData.signer());
        File xml = TestData.write(dir, "keystores.xml", ("<config><keystore><type>P12</type>"
                + "<keystore_pw>" + TestData.PASSWORD + "</keystore_pw>"
                + "<certificate_alias>" + TestData.ALIAS + "</certificate_alias>"
                + "<keystore>" + p12.getName() + "</keystore></keystore></config>").getBytes(StandardCharsets.UTF_8));
        PdfSigner signer = new PdfSigner(xml, null);
        // A signer built from XML loads its key store lazily: it is not initialized until sign
        // runs.
        assertFalse(signer.isInitialized());
        signer.setInputFile(TestData.pdf(1, "Xml"));
        PdfReader reader = new PdfReader(signer.sign());
        assertTrue(signer.isInitialized());
        // A key store read from a PKCS#12 entry is not reported as an HSM key store.
        assertFalse(signer.isHsmKeystoreUsed());
        assertEquals(TestData.signer().getCertificate(), onlySignature(reader).getSigningCertificate());
    }
}
