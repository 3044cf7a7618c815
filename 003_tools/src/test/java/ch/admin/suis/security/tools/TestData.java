/*
 * Builds all test inputs at run time: one certificate authority and one signer shared by every
 * test, PKCS#12 files and key stores made from the signer's credentials, multi-page PDFs,
 * single-colour JPEGs, and TIFFs with or without resolution data. The CA and the signer sit in
 * static fields behind synchronized accessors that create them on first use. Every caller
 * therefore gets the same certificate and key, and trust checks in different tests chain to the
 * same root. The Bouncy Castle provider is registered when the class loads, before any of these
 * inputs are made.
 */
package ch.admin.suis.security.tools;

import ch.admin.suis.security.tools.keystore.SignerKeystorePKCS12;
import ch.admin.suis.stubs.StubCertificateAuthority;
import ch.admin.suis.stubs.StubCertificateAuthority.Credentials;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.Security;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Test input made at run time: a CA and its signers, PKCS#12 files, PDFs and images.
 */
public final class TestData {

    /**
     * Password and alias for every PKCS#12 file and key store made here; tests also put them into
     * XML configurations.
     */
    public static final String PASSWORD = "secret";
    public static final String ALIAS = "signer";

    /**
     * Created on first use and reused afterwards, so certificates issued in one test chain to the
     * root that other tests trust.
     */
    private static StubCertificateAuthority ca;
    private static Credentials signer;

    static {
        // Registered at class load so that key store and certificate code running later can find
        // the provider; addProvider ignores a second registration of the same provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    private TestData() {
    }

    public static synchronized StubCertificateAuthority ca() throws Exception {
        if (ca == null) {
            // Tests pass this CA's certificate as the trusted root when they verify.
            ca = new StubCertificateAuthority("Test Root CA", null);
        }
        return ca;
    }

    /** The signer "CN=Test Signer,T=Tester,C=CH" of the test CA. */
    public static synchronized Credentials signer() throws Exception {
        if (signer == null) {
            // Issued only once, so every test signs with the same key and certificate.
            signer = ca().issueSigner("CN=Test Signer,T=Tester,C=CH");
        }
        return signer;
    }

    /** The signer as a PKCS#12 file (alias ALIAS, password PASSWORD). */
    public static File p12(File dir, Credentials credentials) throws Exception {
        // The serial number keeps files of different credentials apart; writing the same
        // credentials again overwrites the same file.
        File file = new File(dir, "signer-" + credentials.getCertificate().getSerialNumber() + ".p12");
        Files.write(file.toPath(), credentials.toPkcs12(ALIAS, PASSWORD));
        return file;
    }

    /** A configuration of the JAP 1.1 HSM stand-in whose HSM is the given PKCS#12 file. */
    public static File japConfig(File dir, File p12) throws IOException {
        // Backslashes in the path become forward slashes, and the file holds one line that names
        // the PKCS#12 file.
        return write(dir, "jap11-" + p12.getName() + ".cfg",
                ("pkcs12 = " + p12.getAbsolutePath().replace("\\", "/") + "\n").getBytes("UTF-8"));
    }

    public static SignerKeystorePKCS12 keystore(Credentials credentials) throws Exception {
        // Loaded from bytes in memory, so no file is written.
        return new SignerKeystorePKCS12(new ByteArrayInputStream(credentials.toPkcs12(ALIAS, PASSWORD)), PASSWORD);
    }

    /** An A4 PDF with one line of text per page. */
    public static byte[] pdf(int pages, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        // newPage runs only between pages, so a count of 2 gives exactly two pages reading "text
        // 1" and "text 2".
        for (int page = 1; page <= pages; page++) {
            if (page > 1) {
                document.newPage();
            }
            document.add(new Paragraph(text + " " + page));
        }
        document.close();
        return out.toByteArray();
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    public static BufferedImage image(Color color) {
        // 120 by 60 pixels filled with one colour, so the JPEG made from it is a plain block.
        BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 120, 60);
        g.dispose();
        return image;
    }

    public static File jpeg(File dir, String name, Color color) throws IOException {
        File file = new File(dir, name);
        ImageIO.write(image(color), "jpg", file);
        return file;
    }

    /** A TIFF with one page per { width, height, dpi }. */
    public static byte[] tiff(int[]... pages) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Takes the first TIFF writer that ImageIO offers; if none is installed, next() throws.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            // A write sequence lets one stream hold several pages, and endWriteSequence must run
            // before the stream is closed.
            writer.prepareWriteSequence(null);
            for (int[] page : pages) {
                // The pixels stay zero, so every page is black; only its size and resolution
                // matter.
                BufferedImage image = new BufferedImage(page[0], page[1], BufferedImage.TYPE_INT_RGB);
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
                IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
                for (String size : new String[] { "HorizontalPixelSize", "VerticalPixelSize" }) {
                    IIOMetadataNode node = new IIOMetadataNode(size);
                    // The standard metadata format gives pixel size in millimetres, so 300 dpi
                    // becomes 25.4 / 300 ≈ 0.0847.
                    node.setAttribute("value", String.valueOf(25.4f / page[2]));
                    dimension.appendChild(node);
                }
                IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
                root.appendChild(dimension);
                // Merged into the writer's default metadata, so the other default entries remain.
                metadata.mergeTree("javax_imageio_1.0", root);
                writer.writeToSequence(new IIOImage(image, null, metadata), param);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return out.toByteArray();
    }

    /** A one-page grey TIFF without resolution tags, which ImageIO's writer always adds. */
    public static byte[] tiffWithoutResolution(int width, int height) {
        // Each pair is a tag number and its value; pixel data starts at byte 122, the 8-byte
        // header plus the 2-byte entry count, nine 12-byte entries and the 4-byte next-directory
        // offset, that is 8 + 2 + 108 + 4.
        int[][] tags = { { 256, width }, { 257, height }, { 258, 8 }, { 259, 1 }, { 262, 1 }, { 273, 122 }, { 277, 1 },
                { 278, height }, { 279, width * height } };
        // Room for the header and directory plus one byte per pixel; every byte starts at zero.
        ByteBuffer tiff = ByteBuffer.allocate(122 + width * height).order(ByteOrder.LITTLE_ENDIAN);
        // II marks little-endian order, matching the buffer, 42 identifies a TIFF, and 8 is the
        // offset of the directory that follows at once.
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) tags.length);
        for (int[] tag : tags) {
            // each tag one LONG (type 4); the next IFD offset and the black pixels stay 0
            tiff.putShort((short) tag[0]).putShort((short) 4).putInt(1).putInt(tag[1]);
        }
        return tiff.array();
    }
}
