/*
 * Exercises PdfAttacher, PdfFusion and TiffToPdf on PDFs built in memory with the com.lowagie PDF
 * library. Helpers create numbered text pages and a hand-assembled TIFF, and read back page
 * counts, XObject presence and the cm matrix in force before a page draws its first form XObject.
 * The assertions check page counts, extracted text, embedded-file round trips, rejected arguments
 * and where turned pages are placed. Fusion overloads that take file paths read files written into
 * the per-test temporary directory.
 */
package ch.admin.suis.pdftools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfContentParser;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfToolsTest {

    /**
     * JUnit injects a fresh directory for each test and removes it afterwards; only the path-based
     * PdfFusion calls use it.
     */
    @TempDir
    File dir;

    private final PdfAttacher attacher = new PdfAttacher();

    /**
     * Each page carries "text n" with n counting from 1, so extracted text tells pages apart; the
     * default Document page is 595 by 842 points, the size the expected matrices use.
     */
    private static byte[] pdf(int pages, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int page = 1; page <= pages; page++) {
            document.newPage();
            document.add(new Paragraph(text + " " + page));
        }
        document.close();
        return out.toByteArray();
    }

    /** A one-page grey TIFF without resolution tags, which ImageIO's writer always adds. */
    private static byte[] tiffWithoutResolution(int width, int height) {
        // Nine entries; 122 is where the pixel bytes start: an 8-byte header, a 2-byte entry
        // count, 9 entries of 12 bytes and a 4-byte next-IFD offset add up to 8 + 2 + 108 + 4 =
        // 122.
        int[][] tags = { { 256, width }, { 257, height }, { 258, 8 }, { 259, 1 }, { 262, 1 }, { 273, 122 }, { 277, 1 },
                { 278, height }, { 279, width * height } };
        // allocate zero-fills the buffer, so the next-IFD offset and the pixel bytes need no
        // writes; one byte per pixel follows the 122-byte header.
        ByteBuffer tiff = ByteBuffer.allocate(122 + width * height).order(ByteOrder.LITTLE_ENDIAN);
        // "II" declares little-endian order to match the buffer, 42 is the TIFF marker, and the
        // first IFD starts at offset 8, right after this header.
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) tags.length);
        for (int[] tag : tags) {
            // each tag one LONG (type 4); the next IFD offset and the black pixels stay 0
            tiff.putShort((short) tag[0]).putShort((short) 4).putInt(1).putInt(tag[1]);
        }
        return tiff.array();
    }

    private static int pages(byte[] pdf) throws Exception {
        return new PdfReader(pdf).getNumberOfPages();
    }

    /**
     * Pages made by pdf() draw only text, so an XObject dictionary in a page's resources shows
     * that a layer was placed on that page.
     */
    private static boolean fused(byte[] pdf, int page) throws Exception {
        PdfDictionary resources = new PdfReader(pdf).getPageN(page).getAsDict(PdfName.RESOURCES);
        return resources.getAsDict(PdfName.XOBJECT) != null;
    }

    /** The PDF with its first page turned by the given rotation. */
    private static byte[] rotated(byte[] pdf, int rotation) throws Exception {
        // Only page 1 gets a /Rotate entry; closing the stamper writes the changed dictionary into
        // the new bytes.
        PdfReader reader = new PdfReader(pdf);
        reader.getPageN(1).put(PdfName.ROTATE, new PdfNumber(rotation));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PdfStamper(reader, out).close();
        return out.toByteArray();
    }

    /** The matrix set right before the page draws its first form XObject. */
    private static List<Float> formMatrix(byte[] pdf, int page) throws Exception {
        // Each parse fills operands with one operation, operator last; the loop stops at the first
        // Do or the end of the content, and the last cm seen before it wins, or null if none came.
        PdfContentParser parser = new PdfContentParser(new PRTokeniser(new PdfReader(pdf).getPageContent(page)));
        ArrayList<PdfObject> operands = new ArrayList<>();
        List<Float> matrix = null;
        while (!parser.parse(operands).isEmpty() && !"Do".equals(operands.get(operands.size() - 1).toString())) {
            if ("cm".equals(operands.get(operands.size() - 1).toString())) {
                // The six cm operands a b c d e f map a point (x, y) to (a x + c y + e, b x + d y
                // + f).
                matrix = operands.subList(0, 6).stream().map(o -> ((PdfNumber) o).floatValue()).collect(Collectors.toList());
            }
        }
        return matrix;
    }

    @Test
    void attachesPagesFormsFilesAndRemovesThem() throws Exception {
        byte[] original = pdf(2, "Original");
        byte[] other = pdf(3, "Other");

        // Two original pages plus three attached give five, and page 5 holds the other document's
        // text.
        byte[] pagesAdded = attacher.attachDocument(new PdfReader(original), new PdfReader(other), 0);
        assertEquals(5, pages(pagesAdded));
        assertTrue(new PdfTextExtractor(new PdfReader(pagesAdded)).getTextFromPage(5).contains("Other"));
        assertEquals(5, pages(attacher.attachDocumentAsForms(new PdfReader(original), new PdfReader(other))));
        assertEquals(3, pages(attacher.attachEmptyPage(new PdfReader(original))));
        // a turned page is drawn turned back: 270 degrees from the bottom right, 180 from the top right
        assertEquals(Arrays.asList(0f, 1f, -1f, 0f, 842f, 0f), formMatrix(attacher.attachDocument(
                new PdfReader(original), new PdfReader(rotated(pdf(1, "Turned"), 270)), 0), 3));
        // At 180 degrees (x, y) maps to (595 - x, 842 - y), putting the form's origin at the top
        // right; at 270 it maps to (842 - y, x). Page 3 is the first page after the original's
        // two.
        assertEquals(Arrays.asList(-1f, 0f, 0f, -1f, 595f, 842f), formMatrix(attacher.attachDocument(
                new PdfReader(original), new PdfReader(rotated(pdf(1, "Turned"), 180)), 0), 3));

        byte[] data = "attached text".getBytes(StandardCharsets.UTF_8);
        // The embedded file comes back under its file name with identical bytes.
        byte[] withFile = attacher.insertAttachment(new PdfReader(original), data, "note.txt", "a note");
        Dictionary<String, byte[]> attachments = attacher.extractAttachments(new PdfReader(withFile));
        assertArrayEquals(data, attachments.get("note.txt"));
        // A Names dictionary holding only Dests and no embedded files yields an empty result, not
        // an error.
        PdfReader named = new PdfReader(original);
        PdfDictionary names = new PdfDictionary();
        names.put(PdfName.DESTS, new PdfDictionary());
        named.getCatalog().put(PdfName.NAMES, names);
        assertTrue(attacher.extractAttachments(named).isEmpty());

        // Deleting page 2 leaves "Original 1" as the only page and keeps the embedded file.
        byte[] pageDeleted = attacher.deletePage(new PdfReader(withFile), 2);
        assertEquals(1, pages(pageDeleted));
        assertTrue(new PdfTextExtractor(new PdfReader(pageDeleted)).getTextFromPage(1).contains("1"));
        assertArrayEquals(data, attacher.extractAttachments(new PdfReader(pageDeleted)).get("note.txt"));
        // The original has only two pages, so asking to delete page 3 throws.
        assertThrows(RuntimeException.class, () -> attacher.deletePage(new PdfReader(original), 3));
    }

    @Test
    void fusesAOnePageLayerOnTheChosenPages() throws Exception {
        byte[] three = pdf(3, "Body");
        byte[] layer = pdf(1, "Layer");
        // FUSE_FIRST_PAGE touches page 1 only; a positive number selects that single page.
        byte[] first = PdfFusion.addForeground(three, layer, PdfFusion.FUSE_FIRST_PAGE);
        assertTrue(fused(first, 1) && !fused(first, 2));
        byte[] page2 = PdfFusion.addForeground(three, layer, 2);
        assertTrue(!fused(page2, 1) && fused(page2, 2) && !fused(page2, 3));
        // a turned layer is drawn turned back: 270 degrees from the bottom right, 180 from the top right
        assertEquals(Arrays.asList(0f, 1f, -1f, 0f, 842f, 0f), formMatrix(PdfFusion.addForeground(three, rotated(layer, 270), 1), 1));
        assertEquals(Arrays.asList(-1f, 0f, 0f, -1f, 595f, 842f), formMatrix(PdfFusion.addForeground(three, rotated(layer, 180), 1), 1));

        File threeFile = new File(dir, "three.pdf");
        Files.write(threeFile.toPath(), three);
        File layerFile = new File(dir, "layer.pdf");
        Files.write(layerFile.toPath(), layer);
        // FUSE_LAST_PAGE picks page 3 of three; FUSE_ALL_PAGES puts the layer as foreground and
        // background on each page.
        byte[] last = PdfFusion.addBackground(threeFile.getPath(), layerFile.getPath(), PdfFusion.FUSE_LAST_PAGE);
        assertTrue(!fused(last, 2) && fused(last, 3));
        byte[] all = PdfFusion.addForegroundAndBackground(threeFile.getPath(), layerFile.getPath(),
                layerFile.getPath(), PdfFusion.FUSE_ALL_PAGES);
        assertTrue(fused(all, 1) && fused(all, 2) && fused(all, 3));

        // Page 4 of three and -2 are refused with IllegalArgumentException, and a three-page layer
        // with DocumentException.
        assertThrows(IllegalArgumentException.class, () -> PdfFusion.addForeground(three, layer, 4));
        assertThrows(IllegalArgumentException.class, () -> PdfFusion.addForeground(three, layer, -2));
        assertThrows(DocumentException.class, () -> PdfFusion.addForeground(three, three, 1));
    }

    @Test
    void convertsEveryTiffPage() throws Exception {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // Two pages of 80 by 60 and 30 by 60 pixels go into one sequence; closing the stream after
        // endWriteSequence flushes them into the byte array.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int width : new int[] { 80, 30 }) {
                writer.writeToSequence(new IIOImage(new BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB), null, null), null);
            }
            writer.endWriteSequence();
        }
        PdfReader reader = new PdfReader(new TiffToPdf().convert(new ByteArrayInputStream(tiff.toByteArray())));
        assertEquals(2, reader.getNumberOfPages());
        // each page has its own image's size; a TIFF without a resolution reads as 1 dpi
        assertEquals(80f * 72, reader.getPageSize(1).getWidth(), 0.5f);
        assertEquals(30f * 72, reader.getPageSize(2).getWidth(), 0.5f);
        // without resolution tags, a pixel is a point
        PdfReader plain = new PdfReader(new TiffToPdf().convert(new ByteArrayInputStream(tiffWithoutResolution(50, 40))));
        // The hand-built 50 by 40 image gives a page 50 points wide.
        assertEquals(50, plain.getPageSize(1).getWidth(), 0.5f);
    }
}
