/*
 * Builds a signed PDF, plus a container PDF that embeds it and a text file and is then signed
 * twice. Both are built once in documents() and shared by both tests. The first test checks the
 * entry tree listSignatures makes: file and byte-range hashes, selection, mandant assignment and
 * printing. The second checks ordering by revision, the integrity checks, and the detection of a
 * page added after the last signature.
 */
package ch.admin.suis.client.core.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.client.core.service.to.PdfEntry;
import ch.admin.suis.security.tools.PdfSigner;
import ch.admin.suis.security.tools.TestData;
import ch.admin.suis.security.tools.pdf.PdfAttacher;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfUtilTest {

    @TempDir
    static File dir;

    /** A signed PDF. */
    static byte[] inner;
    /** A PDF with inner and a text file attached, then signed twice. */
    static byte[] outer;

    /**
     * Each call adds one invisible signature made with a keystore built from the test signer's
     * credentials.
     */
    static byte[] sign(byte[] pdf) throws Exception {
        PdfSigner signer = new PdfSigner(TestData.keystore(TestData.signer()));
        signer.setInputFile(pdf);
        signer.setSignatureVisible(false);
        return signer.sign();
    }

    @BeforeAll
    static void documents() throws Exception {
        inner = sign(TestData.pdf(1, "Inner"));
        PdfAttacher attacher = new PdfAttacher();
        // The text file is attached after inner.pdf. It is no PDF, so listSignatures keeps it as
        // an entry without children.
        byte[] container = attacher.insertAttachment(new PdfReader(TestData.pdf(1, "Outer")), inner, "inner.pdf", "");
        container = attacher.insertAttachment(new PdfReader(container),
                "no pdf".getBytes(StandardCharsets.UTF_8), "notes/readme.txt", "");
        // Two signatures on the container plus the one inside inner.pdf make the three signatures
        // counted below.
        outer = sign(sign(container));
    }

    @Test
    void listsTheSignaturesOfAPdfAndOfItsAttachments() throws Exception {
        File file = TestData.write(dir, "outer.pdf", outer);
        PdfEntry root = PdfUtil.listSignatures(file);
        assertEquals("outer.pdf", root.getName());
        assertArrayEquals(outer, root.getFilePart());
        // 3 is the two outer signatures plus the one in inner.pdf. With false as second argument
        // only the container's two are counted, so the expression 2 - 1 gives 1.
        assertEquals(3, PdfEntry.countSignatures(root));
        assertEquals(1, PdfEntry.countSignatures(PdfUtil.listSignatures(file, false)) - 1);

        PdfEntry innerFile = null;
        PdfEntry readme = null;
        PdfEntry signature = null;
        // Children mix file entries for the attachments with signature entries. isFile tells them
        // apart, and the loop keeps the last non-file child it sees.
        for (PdfEntry child : root.getChildren()) {
            if ("inner.pdf".equals(child.getName())) {
                innerFile = child;
            } else if ("readme.txt".equals(child.getName())) {
                readme = child;
            } else if (!child.isFile()) {
                signature = child;
            }
        }
        assertTrue(readme.getChildren().isEmpty());
        assertArrayEquals(inner, innerFile.getFilePart());
        assertEquals(1, innerFile.getChildren().size());
        assertEquals("Test Signer", innerFile.getChildren().get(0).getCommonName());
        // A file entry's hash is the hex SHA-256 of all its bytes, and a file entry carries no
        // common name.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(inner)), innerFile.getHash());
        assertNull(innerFile.getCommonName());

        // a signature's hash is the digest of its signed byte ranges
        PdfReader reader = new PdfReader(outer);
        PdfDictionary dictionary = reader.getAcroFields().getSignatureDictionary(signature.getName());
        PdfArray range = dictionary.getAsArray(PdfName.BYTERANGE);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // ByteRange holds offset/length pairs, so k steps by two. For example, [0, a, b, c] hashes
        // bytes 0 to a-1, then bytes b to b+c-1.
        for (int k = 0; k < range.size(); k += 2) {
            digest.update(outer, range.getAsNumber(k).intValue(), range.getAsNumber(k + 1).intValue());
        }
        byte[] expected = digest.digest();
        assertEquals(Hex.toHexString(expected), signature.getHash());
        assertArrayEquals(expected, PdfUtil.byteRangeDigest(dictionary, reader, "SHA-256"));

        // Unchecking one of the three signatures leaves two checked.
        signature.setCheck(false);
        assertEquals(2, PdfEntry.countCheckedSignatures(root));
        // The signature inside inner.pdf gets the mandant and an output name ending in .pdf. The
        // file entry itself gets no mandant.
        root.processNodes(root, "mandant-a");
        assertEquals("mandant-a", innerFile.getChildren().get(0).getChosenMandant());
        assertTrue(innerFile.getChildren().get(0).getChosenFileName().endsWith(".pdf"));
        assertNull(innerFile.getChosenMandant());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // print writes to System.out, so its output is captured here, and the original stream is
        // restored in finally even if print throws.
        System.setOut(new PrintStream(printed, true));
        try {
            root.print();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("outer.pdf"));
        // Nested entries are indented: a signature under inner.pdf is printed after six spaces on
        // its own line.
        assertTrue(printed.toString().contains("\n      " + innerFile.getChildren().get(0).getName()));
    }

    @Test
    void checksTheIntegrityOfSignaturesAndTheirOrder() throws Exception {
        AcroFields fields = new PdfReader(outer).getAcroFields();
        // The names are passed in reverse order, and orderSignatures returns them by ascending
        // revision, 1 then 2.
        List<String> names = PdfUtil.orderSignatures(fields, Arrays.asList(
                (String) fields.getSignatureNames().get(1), (String) fields.getSignatureNames().get(0)));
        assertEquals(1, fields.getRevision(names.get(0)));
        assertEquals(2, fields.getRevision(names.get(1)));

        // The upper-cased name still finds the signature, while an unknown name throws
        // IllegalArgumentException.
        assertTrue(PdfUtil.verifyIntegritySignature(new ByteArrayInputStream(outer), names.get(0).toUpperCase()));
        assertTrue(PdfUtil.verifyIntegrityFile(new ByteArrayInputStream(outer)));
        assertThrows(IllegalArgumentException.class,
                () -> PdfUtil.verifyIntegritySignature(new ByteArrayInputStream(outer), "Missing"));
        assertFalse(PdfUtil.docModifiedAfterLastSignature(new PdfReader(outer)));
        // Appending an empty page to the signed file counts as a modification after the last
        // signature.
        assertTrue(PdfUtil.docModifiedAfterLastSignature(
                new PdfReader(new PdfAttacher().attachEmptyPage(new PdfReader(outer)))));

        // change one byte of the binary comment in the header, which every signature covers
        byte[] tampered = outer.clone();
        // XOR with 1 flips a single bit, which is enough to fail both the check of the later
        // signature and the whole-file check.
        tampered[10] ^= 1;
        assertFalse(PdfUtil.verifyIntegritySignature(new ByteArrayInputStream(tampered), names.get(1)));
        assertFalse(PdfUtil.verifyIntegrityFile(new ByteArrayInputStream(tampered)));
    }
}
