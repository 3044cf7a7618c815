/*
 * Exercises the PDF page, attachment and fusion operations and the TIFF conversion on generated
 * documents, checking each result by reading it back with PdfReader. Each static helper parses a
 * fresh reader from the bytes it is given. pages counts pages, and text pulls page text with
 * normalised spacing. fused looks for an XObject dictionary in a page's resources, and rotated
 * sets a page rotation. formMatrix reads the transformation a page sets before it draws its first
 * XObject. The turned-page checks combine rotated with formMatrix, so a rotated source must come
 * back drawn with a matrix that turns it back.
 */
package ch.admin.suis.security.tools.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.suis.security.tools.TestData;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfContentParser;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfToolsTest {

    /**
     * JUnit fills this with a fresh temporary directory, which the file-path variants of PdfFusion
     * read their inputs from.
     */
    @TempDir
    File dir;

    private final PdfAttacher attacher = new PdfAttacher();

    private static int pages(byte[] pdf) throws Exception {
        return new PdfReader(pdf).getNumberOfPages();
    }

    private static String text(byte[] pdf, int page) throws Exception {
        // Runs of whitespace collapse to single spaces, so a check such as "Other 2" matches
        // however the extractor breaks lines or spaces words.
        return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(page).replaceAll("\\s+", " ");
    }

    /** Whether the page draws a form XObject, as a fused page does. */
    private static boolean fused(byte[] pdf, int page) throws Exception {
        // Assumes the page has a Resources dictionary; only the presence of an XObject dictionary
        // is tested, not what kind of XObject it holds or whether the content stream uses it.
        PdfDictionary resources = new PdfReader(pdf).getPageN(page).getAsDict(PdfName.RESOURCES);
        return resources.getAsDict(PdfName.XOBJECT) != null;
    }

    /** The PDF with its first page turned by the given rotation. */
    private static byte[] rotated(byte[] pdf, int rotation) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        // Only page 1 gets the Rotate entry, which is enough because every document passed in here
        // has a single page.
        reader.getPageN(1).put(PdfName.ROTATE, new PdfNumber(rotation));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stamper with no further edits writes the reader, with its changed page
        // dictionary, to out.
        new PdfStamper(reader, out).close();
        return out.toByteArray();
    }

    /** The matrix set right before the page draws its first form XObject. */
    private static List<Float> formMatrix(byte[] pdf, int page) throws Exception {
        PdfContentParser parser = new PdfContentParser(new PRTokeniser(new PdfReader(pdf).getPageContent(page)));
        ArrayList<PdfObject> operands = new ArrayList<>();
        List<Float> matrix = null;
        // Each parse call refills operands with one instruction, its operands first and the
        // operator last; the loop stops at the end of the stream, where the list is empty, or at
        // the first Do operator, which paints an XObject.
        while (!parser.parse(operands).isEmpty() && !"Do".equals(operands.get(operands.size() - 1).toString())) {
            if ("cm".equals(operands.get(operands.size() - 1).toString())) {
                // A later cm overwrites an earlier one, so the result is the last matrix set
                // before that Do, or null if there is none; the six operands a b c d e f map a
                // point (x, y) to (a x + c y + e, b x + d y + f).
                matrix = operands.subList(0, 6).stream().map(o -> ((PdfNumber) o).floatValue()).collect(Collectors.toList());
            }
        }
        return matrix;
    }

    @Test
    void attachesPagesFormsFilesAndRemovesThem() throws Exception {
        // The checks below find page k of these documents by text such as "Original 2" or "Other
        // 2".
        byte[] original = TestData.pdf(2, "Original");
        byte[] other = TestData.pdf(3, "Other");

        // With 2 as the last argument the two-page original grows to four pages, and the fourth
        // shows the other document's second page.
        byte[] pagesAdded = attacher.attachDocument(new PdfReader(original), new PdfReader(other), 2);
        assertEquals(4, pages(pagesAdded));
        assertTrue(text(pagesAdded, 4).contains("Other 2"));
        // As forms, all three pages of the other document are added, giving 2 + 3 = 5; an empty
        // page gives 2 + 1 = 3.
        assertEquals(5, pages(attacher.attachDocumentAsForms(new PdfReader(original), new PdfReader(other))));
        assertEquals(3, pages(attacher.attachEmptyPage(new PdfReader(original))));
        // a turned page is drawn turned back: 270 degrees from the bottom right, 180 from the top right
        assertEquals(Arrays.asList(0f, 1f, -1f, 0f, 842f, 0f), formMatrix(attacher.attachDocument(
                new PdfReader(original), new PdfReader(rotated(TestData.pdf(1, "Turned"), 270)), 0), 3));
        // The turned page lands as page 3, after the two original pages. The 180 matrix maps (x,
        // y) to (595 - x, 842 - y), putting the origin at (595, 842), and the 270 matrix above
        // maps (x, y) to (842 - y, x); 595 and 842 are the turned page's width and height.
        assertEquals(Arrays.asList(-1f, 0f, 0f, -1f, 595f, 842f), formMatrix(attacher.attachDocument(
                new PdfReader(original), new PdfReader(rotated(TestData.pdf(1, "Turned"), 180)), 0), 3));

        byte[] data = "attached text".getBytes(StandardCharsets.UTF_8);
        // The first attachment gets the description "a note" and the second an empty one; each
        // call works on a fresh reader of the previous output.
        byte[] withFile = attacher.insertAttachment(new PdfReader(original), data, "note.txt", "a note");
        withFile = attacher.insertAttachment(new PdfReader(withFile), other, "other.pdf", "");
        // The map is keyed by file name, so the two files come back as two entries.
        Map<String, PRStream> attachments = attacher.extractAttachments(new PdfReader(withFile));
        assertEquals(2, attachments.size());
        assertArrayEquals(data, attacher.readAttachment(attachments.get("note.txt")));
        // A document without attachments gives an empty map rather than null.
        assertTrue(attacher.extractAttachments(new PdfReader(original)).isEmpty());
        // A Names dictionary that holds only Dests and no embedded files must also yield an empty
        // map.
        PdfReader named = new PdfReader(original);
        PdfDictionary names = new PdfDictionary();
        names.put(PdfName.DESTS, new PdfDictionary());
        named.getCatalog().put(PdfName.NAMES, names);
        assertTrue(attacher.extractAttachments(named).isEmpty());

        // Deleting page 1 keeps the document-level attachments, as the count of 2 afterwards
        // shows.
        byte[] pageDeleted = attacher.deletePage(new PdfReader(withFile), 1);
        assertEquals(1, pages(pageDeleted));
        assertTrue(text(pageDeleted, 1).contains("Original 2"));
        assertEquals(2, attacher.extractAttachments(new PdfReader(pageDeleted)).size());
        // The two-page original has no page 3, so deletePage refuses it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> attacher.deletePage(new PdfReader(original), 3));

        // Removing "note.txt" leaves only "other.pdf", whose content is the whole other PDF, byte
        // for byte.
        Map<String, PRStream> left = attacher.extractAttachments(
                new PdfReader(attacher.deleteAttachment(new PdfReader(withFile), "note.txt")));
        assertEquals(1, left.size());
        assertArrayEquals(other, attacher.readAttachment(left.get("other.pdf")));

        // A null reader is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> attacher.attachEmptyPage(null));
    }

    @Test
    void removesUsageRightsThatAChangeInvalidates() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty UR3 entry under Perms stands for usage rights. The plain stamper round trip
        // first proves that such an entry survives rewriting, so its absence after
        // insertAttachment is due to that call.
        PdfReader rights = new PdfReader(TestData.pdf(1, "Rights"));
        PdfDictionary perms = new PdfDictionary();
        perms.put(new PdfName("UR3"), new PdfDictionary());
        rights.getCatalog().put(PdfName.PERMS, perms);
        new PdfStamper(rights, out).close();
        assertTrue(new PdfReader(out.toByteArray()).getCatalog().contains(PdfName.PERMS));

        byte[] changed = attacher.insertAttachment(new PdfReader(out.toByteArray()), new byte[1], "one.bin", "");
        assertTrue(!new PdfReader(changed).getCatalog().contains(PdfName.PERMS));
    }

    @Test
    void fusesAOnePageLayerOnTheChosenPages() throws Exception {
        byte[] three = TestData.pdf(3, "Body");
        byte[] layer = TestData.pdf(1, "Layer");

        // FUSE_FIRST_PAGE stamps only page 1, FUSE_BETWEEN_FIRST_AND_LAST only page 2 of three,
        // and a page number stamps that page alone.
        byte[] first = PdfFusion.addForeground(three, layer, PdfFusion.FUSE_FIRST_PAGE);
        assertTrue(fused(first, 1) && !fused(first, 2) && !fused(first, 3));
        byte[] between = PdfFusion.addForeground(three, layer, PdfFusion.FUSE_BETWEEN_FIRST_AND_LAST);
        assertTrue(!fused(between, 1) && fused(between, 2) && !fused(between, 3));
        byte[] page3 = PdfFusion.addForeground(three, layer, 3);
        assertTrue(!fused(page3, 2) && fused(page3, 3));
        // a turned layer is drawn turned back: 270 degrees from the bottom right, 180 from the top right
        assertEquals(Arrays.asList(0f, 1f, -1f, 0f, 842f, 0f), formMatrix(PdfFusion.addForeground(three, rotated(layer, 270), 1), 1));
        // The rotated layers yield the same two matrices as the turned attached pages in the first
        // test.
        assertEquals(Arrays.asList(-1f, 0f, 0f, -1f, 595f, 842f), formMatrix(PdfFusion.addForeground(three, rotated(layer, 180), 1), 1));

        String threePath = TestData.write(dir, "three.pdf", three).getAbsolutePath();
        String layerPath = TestData.write(dir, "layer.pdf", layer).getAbsolutePath();
        // The path variants read both documents from files; FUSE_LAST_PAGE stamps only page 3
        // here.
        byte[] last = PdfFusion.addBackground(threePath, layerPath, PdfFusion.FUSE_LAST_PAGE);
        assertTrue(!fused(last, 2) && fused(last, 3));
        // With foreground and background on every page, the body text is still extracted.
        byte[] all = PdfFusion.addForegroundAndBackground(threePath, layerPath, layerPath, PdfFusion.FUSE_ALL_PAGES);
        assertTrue(fused(all, 1) && fused(all, 2) && fused(all, 3));
        assertTrue(text(all, 2).contains("Body 2"));
        // ISO-8859-1 maps each byte to one char, so this compares bytes: the fused output starts
        // with the unchanged input and only adds data after it.
        assertEquals(new String(three, StandardCharsets.ISO_8859_1),
                new String(all, StandardCharsets.ISO_8859_1).substring(0, three.length));

        byte[] two = TestData.pdf(2, "Two");
        // Two pages have no page between the first and the last, so that mode is refused, as are
        // page 3 and -3; page 2 is accepted.
        assertThrows(IllegalArgumentException.class,
                () -> PdfFusion.addForeground(two, layer, PdfFusion.FUSE_BETWEEN_FIRST_AND_LAST));
        assertThrows(IllegalArgumentException.class, () -> PdfFusion.addForeground(two, layer, 3));
        assertThrows(IllegalArgumentException.class, () -> PdfFusion.addForeground(two, layer, -3));
        byte[] page2 = PdfFusion.addForeground(two, layer, 2);
        assertTrue(!fused(page2, 1) && fused(page2, 2));
        // With the roles swapped the layer has two pages, and addForeground refuses it with
        // DocumentException.
        assertThrows(DocumentException.class, () -> PdfFusion.addForeground(layer, two, 1));
    }

    @Test
    void convertsEveryTiffPage() throws Exception {
        // Each row is the width, height and resolution of one TIFF page, as the size checks read
        // them.
        int[][] pages = { { 300, 150, 150 }, { 200, 400, 100 }, { 240, 240, 200 } };
        PdfReader reader = new PdfReader(new TiffToPdf().convert(new ByteArrayInputStream(TestData.tiff(pages))));
        assertEquals(3, reader.getNumberOfPages());
        for (int page = 1; page <= 3; page++) {
            // each page has its own image's size in points
            assertEquals(pages[page - 1][0] * 72f / pages[page - 1][2], reader.getPageSize(page).getWidth(), 0.5f);
            // For the first page, 300 px at 150 gives 300 * 72 / 150 = 144 points wide and 150 px
            // gives 72 points high; the 0.5 tolerance absorbs rounding.
            assertEquals(pages[page - 1][1] * 72f / pages[page - 1][2], reader.getPageSize(page).getHeight(), 0.5f);
            // Every converted page must hold an XObject resource for its image.
            assertTrue(reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT) != null);
        }
        // without a resolution, a pixel is a point
        PdfReader plain = new PdfReader(new TiffToPdf().convert(new ByteArrayInputStream(TestData.tiffWithoutResolution(50, 40))));
        assertEquals(50, plain.getPageSize(1).getWidth(), 0.5f);
        assertEquals(40, plain.getPageSize(1).getHeight(), 0.5f);
    }
}
