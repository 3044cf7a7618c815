package ch.admin.suis.pdftools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfToolsTest {

    @TempDir
    File dir;

    private final PdfAttacher attacher = new PdfAttacher();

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

    private static int pages(byte[] pdf) throws Exception {
        return new PdfReader(pdf).getNumberOfPages();
    }

    private static boolean fused(byte[] pdf, int page) throws Exception {
        PdfDictionary resources = new PdfReader(pdf).getPageN(page).getAsDict(PdfName.RESOURCES);
        return resources.getAsDict(PdfName.XOBJECT) != null;
    }

    @Test
    void attachesPagesFormsFilesAndRemovesThem() throws Exception {
        byte[] original = pdf(2, "Original");
        byte[] other = pdf(3, "Other");

        byte[] pagesAdded = attacher.attachDocument(new PdfReader(original), new PdfReader(other), 0);
        assertEquals(5, pages(pagesAdded));
        assertTrue(new PdfTextExtractor(new PdfReader(pagesAdded)).getTextFromPage(5).contains("Other"));
        assertEquals(5, pages(attacher.attachDocumentAsForms(new PdfReader(original), new PdfReader(other))));
        assertEquals(3, pages(attacher.attachEmptyPage(new PdfReader(original))));

        byte[] data = "attached text".getBytes(StandardCharsets.UTF_8);
        byte[] withFile = attacher.insertAttachment(new PdfReader(original), data, "note.txt", "a note");
        Dictionary<String, byte[]> attachments = attacher.extractAttachments(new PdfReader(withFile));
        assertArrayEquals(data, attachments.get("note.txt"));

        byte[] pageDeleted = attacher.deletePage(new PdfReader(withFile), 2);
        assertEquals(1, pages(pageDeleted));
        assertTrue(new PdfTextExtractor(new PdfReader(pageDeleted)).getTextFromPage(1).contains("1"));
        assertArrayEquals(data, attacher.extractAttachments(new PdfReader(pageDeleted)).get("note.txt"));
        assertThrows(RuntimeException.class, () -> attacher.deletePage(new PdfReader(original), 3));
    }

    @Test
    void fusesAOnePageLayerOnTheChosenPages() throws Exception {
        byte[] three = pdf(3, "Body");
        byte[] layer = pdf(1, "Layer");
        byte[] first = PdfFusion.addForeground(three, layer, PdfFusion.FUSE_FIRST_PAGE);
        assertTrue(fused(first, 1) && !fused(first, 2));
        byte[] page2 = PdfFusion.addForeground(three, layer, 2);
        assertTrue(!fused(page2, 1) && fused(page2, 2) && !fused(page2, 3));

        File threeFile = new File(dir, "three.pdf");
        Files.write(threeFile.toPath(), three);
        File layerFile = new File(dir, "layer.pdf");
        Files.write(layerFile.toPath(), layer);
        byte[] last = PdfFusion.addBackground(threeFile.getPath(), layerFile.getPath(), PdfFusion.FUSE_LAST_PAGE);
        assertTrue(!fused(last, 2) && fused(last, 3));
        byte[] all = PdfFusion.addForegroundAndBackground(threeFile.getPath(), layerFile.getPath(),
                layerFile.getPath(), PdfFusion.FUSE_ALL_PAGES);
        assertTrue(fused(all, 1) && fused(all, 2) && fused(all, 3));

        assertThrows(IllegalArgumentException.class, () -> PdfFusion.addForeground(three, layer, 4));
        assertThrows(IllegalArgumentException.class, () -> PdfFusion.addForeground(three, layer, -2));
        assertThrows(DocumentException.class, () -> PdfFusion.addForeground(three, three, 1));
    }

    @Test
    void convertsEveryTiffPage() throws Exception {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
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
    }
}
