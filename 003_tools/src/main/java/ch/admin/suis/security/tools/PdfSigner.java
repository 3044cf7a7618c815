/*
 * Signs a PDF, supplied either as a file path or as a byte array, with a key taken from one or
 * more signer keystores, and returns the signed document as bytes. The setters only fill
 * configuration fields; sign(ltv, enableOcsp) then picks the working keystore and opens and checks
 * the input. It can re-encrypt the input with passwords and rewrite versions below 1.4. It then
 * builds a stamper and a signature appearance (text, images, position in millimetres, a given box
 * or an existing field), reserves a placeholder, builds a PKCS#7 over the document's byte ranges
 * and writes it into that gap. Timestamping tries each configured TSA in turn and can fall back to
 * the local time. The LTV variant also embeds OCSP and CRL data for the certificate chain. Signing
 * overwrites shared fields (keystore, enableOcsp, signaturePage when it is 0, signatureName), so
 * later calls see those values.
 */
package ch.admin.suis.security.tools;

import ch.admin.suis.security.tools.keystore.DecryptorCallback;
import ch.admin.suis.security.tools.keystore.KeystoreUtil;
import ch.admin.suis.security.tools.keystore.PINInvalidException;
import ch.admin.suis.security.tools.keystore.PINWrongException;
import ch.admin.suis.security.tools.keystore.SignerKeyStoreException;
import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.keystore.SignerKeystoreBuilder;
import ch.admin.suis.security.tools.keystore.SignerKeystoreJAP11;
import ch.admin.suis.security.tools.timestamp.TSAClientSecurityToolsImpl;
import ch.admin.suis.security.tools.timestamp.TimestampConfiguration;
import ch.admin.suis.security.tools.util.CertificateInfo;
import ch.admin.suis.security.tools.util.PdfCleaner;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Jpeg;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.OcspClientBouncyCastle;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfSigner implements Serializable {    
    /**
     * OID of the CRL distribution points certificate extension; getCrlDistributionPoint reads it
     * to find the URLs from which getCRLs downloads revocation lists in LTV mode.
     */
    private static final String OID_CRL_DIST_POINTS = "2.5.29.31";    
    private static final char ONE_SPACE = ' ';
    private static final char NEWLINE_CHAR = '\n';        
    /**
     * Font file registered with FontFactory each time signature text is embedded;
     * embedLayer2SignatureText afterwards looks it up under the name "albany".
     */
    private static final String ALBANY_FONT = "albanyc.ttf";
    private static final String ERROR_SIGN = "Error signing document"; 
    /**
     * PDF user-space units per millimetre (72 units per inch divided by 25.4 mm per inch). For
     * example, 30 mm becomes 85.05 units, which Math.round turns into 85.
     */
    private static final float ONE_MILLIMETER_IN_PDF = 2.835f;
    
    private static final Logger LOGGER = Logger.getLogger(PdfSigner.class);
    
    /**
     * Exactly one of inputFile and inputFileByteArray must be set when signing; checkInputFile
     * rejects a call where both are set or neither is.
     */
    private String inputFile;
    private byte[] inputFileByteArray;
    /**
     * Timestamp configurations tried in list order by getSignedDocument; null means signing
     * without a timestamp, and the first entry's URL also decides which time label the visible
     * text shows.
     */
    private List<TimestampConfiguration> tsaconfigs;
    /**
     * When either password is set, checkInputFile re-encrypts the document before signing;
     * encryptPdf copies the user password into ownerPassword when no owner password was given.
     */
    private String userPassword;
    private String ownerPassword;
    private static final int DEFAULT_POS = 30;
    private static final int DEFAULT_SIZE = 100;

    /**
     * Millimetre values measured from the top-left corner of the page; transformMMValuesToPdfUnits
     * converts them unless signatureBox is set, in which case they are ignored.
     */
    private int leftPosition = PdfSigner.DEFAULT_POS;
    private int topPosition = PdfSigner.DEFAULT_POS;
    private int signatureWidth = PdfSigner.DEFAULT_SIZE;
    private int signatureHeight = PdfSigner.DEFAULT_SIZE;
    /**
     * Box already in PDF units; when non-null it replaces the four millimetre values in
     * checkSignaturePositionArguments.
     */
    private SignatureBox signatureBox;
    /**
     * Derived rectangle in PDF units with a bottom-left origin, written by
     * checkSignaturePositionArguments just before createVisibleSignature builds the Rectangle; the
     * values mean nothing before that call.
     */
    private int leftPositionInPixel;
    private int bottomPositionInPixel;
    private int signatureWidthInPixel;
    private int signatureHeightInPixel;

    /**
     * Name of an existing signature field; when set, the appearance goes into that field and every
     * position value is ignored, and configureSignatureAppearance creates a visible appearance
     * even if visibleSignature is false.
     */
    private String signatureFieldName;
    
    /**
     * Stored in the signature dictionary and, when non-empty, shown in the visible text, prefixed
     * by the label only when signatureReasonLabelVisible is true and the label is non-empty.
     */
    private String signatureReason;    //	/REASON
    private String signatureReasonLabel;
    private boolean signatureReasonLabelVisible;
    
    /**
     * Handled like the reason: written to the dictionary and shown in the text, with its label
     * under the same two conditions.
     */
    private String signatureContactInfo; //  /CONTACTINFO
    private String signatureContactLabel;  
    private boolean signatureContactLabelVisible;
    
    /**
     * Written to the dictionary and, when non-empty, placed before the time text as "location, ".
     */
    private String signatureLocation;	// /LOCATION
    
    private String producerText;

    private boolean visibleSignature = true; //If not is invisible signature
    private boolean allowMultipleSignatures = true;

    /**
     * One-based page number; 0 means the last page, and checkSignaturePositionArguments resolves
     * it and writes the real page number back into this field.
     */
    private int signaturePage = 1;
    private SignatureType signatureType = SignatureType.SIGNATURE;

    /**
     * Supplies the /Filter and /SubFilter of the signature dictionary, the digest algorithm name
     * and the flag PdfPKCS7 receives for whether RSA data is included.
     */
    private SignatureHashType signatureHashType = SignatureHashType.SHA256;

    /**
     * Optional JPEG files: image is drawn as the signature graphic beside the description, and
     * background is set as the appearance image behind the text.
     */
    private File image;
    private File background;
    
    /**
     * Overwritten on every sign() call with whatever KeystoreUtil.selectWorkingKeystore returns
     * for availableKeystores; the PKCS#7 code reads its private key, certificate chain and
     * provider.
     */
    private SignerKeystore keystore; // pre selected keystore
    private final List<SignerKeystore> availableKeystores = new ArrayList<SignerKeystore>(); // keystore list to select from

    /**
     * Optional replacements for the built-in English phrases of the visible text; null keeps the
     * default phrase, and the local-time default is the Date's own string form.
     */
    private String textDigitallySigned;
    private String alternativeSignerText;
    private String textLocalTime;
    private String textTsaTime;

    /**
     * Field name of the signature created by the last successful sign() call; it stays null until
     * then.
     */
    private String signatureName;
    /**
     * When true, signing fails if every configured TSA fails; when false, the document is signed
     * again without a timestamp.
     */
    private boolean requireTsa;
    private boolean hideSignatureText;
    /**
     * Set from the argument of sign(ltv, enableOcsp) on every call; only the non-LTV signing path
     * reads it, and only when a TSA configuration is being used.
     */
    private boolean enableOcsp = true;

    /**
     * Creates the signature object with specific characteristics of signature
     * @param signerKeystore keystore used to sign document
     */
    public PdfSigner(SignerKeystore signerKeystore) {
        // A null keystore is rejected at once, so sign() always has at least this one candidate to
        // select from.
        if (signerKeystore == null) {
            throw new IllegalArgumentException("Keystore must not be null");   
        }
        keystore = signerKeystore;
        availableKeystores.add(signerKeystore);
    }

    /**
     * Creates the signature object with specific characteristics of signature.
     * No keystore is predefined for signature and can be selected later from the
     * file specified in xmlConfiguration.
     *
     * @param xmlConfiguration xml-File which is defining the keystore available for signature usage
     * @param decryptor interface for decryption callback to sign with non-JKS keystore
     * @throws ConfigurationException  if there are errors in the configuration file
     * @throws GeneralSecurityException  if there are errors in the configuration file
     * @throws IOException  if there are errors in the configuration file
     * @throws PINWrongException  if the keypin provided was wrong
     * @throws PINInvalidException  if the keypin format was invalid
     */
    public PdfSigner(File xmlConfiguration, DecryptorCallback decryptor) throws ConfigurationException, GeneralSecurityException, IOException, PINWrongException, PINInvalidException {
        if (xmlConfiguration == null) {
            throw new IllegalArgumentException("Keystore Configuration-XML must not be null");
        }
        // The keystores read from the XML file become the candidates; keystore stays null until
        // sign() selects one, so isInitialized() returns false before the first signing.
        availableKeystores.addAll(SignerKeystoreBuilder.fromFile(xmlConfiguration, decryptor));
    }

    /**
     * Create the signed pdf
     *
     * @return byte array of signed pdf
     * @throws SignerKeyStoreException  if there are errors in preparing the keystore
     * @throws PdfSignerException  if there are errors in the PDF document
     * @throws IOException general I/O error
     */
    public byte[] sign() throws SignerKeyStoreException, PdfSignerException, IOException {
        // Passes false for enableOcsp as well, so this overload never requests OCSP, even though
        // the field's default is true.
        return sign(false, false);
    }

    /**
     * sign pdf document with possibility to enable LTV and/or OCSP
     *
     * @param ltv if LTV should be enabled (embed OCSP and CRL to pdf document)
     * @param enableOcsp if OCSP (Online Certificate Status Check) should be enabled
     * @return byte array of signed pdf
     * @throws SignerKeyStoreException if there are errors in preparing the keystore
     * @throws PdfSignerException if there are errors in the PDF document
     * @throws IOException general I/O error
     */
    public byte[] sign(boolean ltv, boolean enableOcsp) throws SignerKeyStoreException, PdfSignerException, IOException {
        // Because the field is overwritten here, an earlier disableOcsp() call has no effect on
        // this signing.
        this.enableOcsp = enableOcsp;
        // The working keystore is selected again on each call, from all available candidates.
        keystore = KeystoreUtil.selectWorkingKeystore(availableKeystores);
        
        PdfReader reader = checkInputFile();
        // iText reports the minor version as a character, so '3' for PDF 1.3 compares below '4'
        // and triggers the rewrite.
        if (reader.getPdfVersion() < '4') {	// is less than 1.4
            reader = convertPdf(reader);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stamper writes into baos; everything written later (appearance, placeholder, final
        // contents) lands in this one buffer.
        PdfStamper stamper = getStamper(reader, baos);
        
        PdfCleaner.cleanPdf(stamper, producerText);

        PdfSignatureAppearance sap = configureSignatureAppearance(stamper);
        try {                                    
            // The raw input bytes, not the possibly rewritten or encrypted document held by the
            // reader, are passed on so that the placeholder size is determined from the document
            // as the caller supplied it.
            byte[] pdfToCheckFlavourFrom;
            if(StringUtils.isNotEmpty(this.inputFile)){
                Path path = Paths.get(this.inputFile);
                pdfToCheckFlavourFrom = Files.readAllBytes(path);
            }
            else {
                pdfToCheckFlavourFrom=this.inputFileByteArray;
            }     
        
            embedSignature(sap, ltv, pdfToCheckFlavourFrom);
            baos.close();
        } catch (DocumentException de) {
            LOGGER.error(ERROR_SIGN, de);
            throw new PdfSignerException(ERROR_SIGN, de);
        } catch (GeneralSecurityException gse) {
            LOGGER.error(ERROR_SIGN, gse);
            throw new PdfSignerException(ERROR_SIGN, gse);
        } catch (ExceptionConverter ec) {
            if (ec.getException() instanceof IOException) {
                LOGGER.error("Error accessing TSA server (proxy and url correct?)", ec.getException());
                throw (IOException) ec.getException();
            } else {
                LOGGER.error(ERROR_SIGN, ec.getException());
                throw new PdfSignerException(ERROR_SIGN, ec);
            }
        } catch (Exception e) {
            LOGGER.error(ERROR_SIGN, e);
            throw new PdfSignerException(ERROR_SIGN, e);
        }
        
        LOGGER.debug("created signature " + sap.getFieldName());
        signatureName = sap.getFieldName();
                
        // Read only after embedSignature has called sap.close, which completes the output written
        // into baos.
        return baos.toByteArray();
    }

    private PdfReader convertPdf(PdfReader reader) {
        // A document with existing signatures or empty signature fields is returned untouched,
        // because rewriting it through a stamper would change the bytes that existing signatures
        // cover.
        if (reader.getAcroFields().getSignatureNames().size() > 0) {
            return reader;  // dont convert if document has signatures and the version is < 1.4
        }
        if (reader.getAcroFields().getBlankSignatureNames().size() > 0) {
            return reader;  // dont convert if document has signature fields
        }

        LOGGER.info("convert PDF to version 1.4");
        try {
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            // A stamper opened with version '4' rewrites the whole document as PDF 1.4; closing it
            // flushes the result into tmp, which is then parsed again as the new reader.
            PdfStamper stamper = new PdfStamper(reader, tmp, '4');
            stamper.close();

            return new PdfReader(tmp.toByteArray());
        } catch (Exception e) {
            // Any failure keeps the original reader, so signing continues on the old version.
            LOGGER.warn("cannot convert PDF version", e);
            // cannot rewrite to 1.4; try to continue with the other version
            return reader;
        }
    }

    private void embedSignature(PdfSignatureAppearance sap, boolean ltv, byte[] pdffile) throws IOException, DocumentException, GeneralSecurityException {
        // The signature dictionary takes its filter and subfilter from the hash type and copies
        // reason, location, contact and signing date from the appearance, so the dictionary and
        // the visible text agree.
        PdfSignature dic = new PdfSignature(this.signatureHashType.getFilter(), this.signatureHashType.getSubFilter());                
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);

        int signatureSize = SignaturPlaceholderSizeDeterminator.PDFA1_SIZE; // static preliminary size of placeholder
        try { // determine the size from the input document
            SignaturPlaceholderSizeDeterminator d = new SignaturPlaceholderSizeDeterminator(pdffile);
            // On any failure the fixed size already assigned above is kept.
            signatureSize = d.getSizeOfSignaturePlaceHolder();
        } catch (Exception ex) {
            signatureSize = SignaturPlaceholderSizeDeterminator.PDFA1_SIZE;
        }

        HashMap<PdfName, Integer> exc = new HashMap<>();
        // The /Contents value is written as a hex string, so every reserved byte takes two
        // characters plus the two angle brackets; for example, a size of 8192 bytes reserves 16386
        // characters.
        exc.put(PdfName.CONTENTS, signatureSize * 2 + 2);
        // preClose fixes the file layout and leaves the /Contents gap; only after this call does
        // getRangeStream return the byte ranges that getSignedDocument hashes.
        sap.preClose(exc);

        byte[] encodedPkcs7 = getSignedDocument(sap, ltv);
        // ensure not too long
        if( encodedPkcs7.length > signatureSize ) {
            String message = "Real contents size "+ encodedPkcs7.length + " exceeds current max of " + signatureSize + " bytes.";
            LOGGER.error(message);
            throw new ArrayIndexOutOfBoundsException(message);
        }
        // Fill zero bytes for residual size of placeholder area
        byte[] out = new byte[signatureSize];
        System.arraycopy(encodedPkcs7,0,out,0,encodedPkcs7.length);

        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(out).setHexWriting(true));
        // close writes the final /Contents into the gap and finishes the output in the stamper's
        // stream.
        sap.close(dic2);
    }

    private byte[] getSignedDocument(PdfSignatureAppearance sap, boolean ltv) throws GeneralSecurityException {
        byte[] signedAndStamped = null;

        GeneralSecurityException tsaException = null;
        // Each configuration is tried in order, and the first success breaks the loop.
        // tsaException is reset at the start of each attempt, so after the loop it is non-null
        // only when the last attempt failed, which means every one failed. For example, with three
        // configurations where the first fails and the second succeeds, the loop stops with
        // tsaException null. With an empty list no attempt is made and null is returned.
        if (tsaconfigs != null) {
            int config = 0;
            for (TimestampConfiguration tsaconfig : tsaconfigs) {
                tsaException = null;
                LOGGER.debug("Using timestamping configuration " + ++config);
                try {
                    if (ltv) {
                        signedAndStamped = getPKCS7SignedDocumentLTV(sap, tsaconfig);
                    } else {
                        signedAndStamped = getPKCS7SignedDocument(sap, tsaconfig);
                    }
                    LOGGER.debug("Successful signed with timestamp " + config);
                    break;
                } catch (Exception e){
                    LOGGER.warn("Cannot sign with timestamp " + config + ": " + e.getMessage());
                    tsaException = new GeneralSecurityException(e);
                }
            }
        } else {
            // just sign without timestamp
            if (ltv) {
                signedAndStamped = getPKCS7SignedDocumentLTV(sap, null);
            } else {
                signedAndStamped = getPKCS7SignedDocument(sap, null);
            }
        }

        if (tsaException != null) {
            // With requireTsa the last failure is thrown; otherwise the document is signed once
            // more with a null configuration, which omits the timestamp.
            if (requireTsa) {
                LOGGER.warn("TSA required, but none reachable");
                throw tsaException;
            } else {
                LOGGER.info("No TSA reachable, fallback to local signature time");
                if (ltv) {
                    signedAndStamped = getPKCS7SignedDocumentLTV(sap, null);
                } else {
                    signedAndStamped = getPKCS7SignedDocument(sap, null);
                }
            }
        }
        return signedAndStamped;
    }

    private PdfSignatureAppearance configureSignatureAppearance(PdfStamper stamper) throws PdfSignerException {
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        
        // Only the certificate chain is set here, with no private key and the SELF_SIGNED filter;
        // the actual signature is built later by PdfPKCS7 over the range stream and inserted by
        // embedSignature.
        sap.setCrypto(null, keystore.getCertificateChain(), null, PdfSignatureAppearance.SELF_SIGNED);	// custom content
        // SignatureType.SIGNATURE leaves the certification level untouched; the two certification
        // types map to the matching iText levels.
        if (this.signatureType == SignatureType.CERTIFICATION_NO_CHANGES_ALLOWED) {
            LOGGER.debug("certification level: doing certification - no changes allowed");
            sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        }
        if (this.signatureType == SignatureType.CERTIFICATION_FORM_FILLING_ALLOWED) {
            LOGGER.debug("certification level: doing certification - form filling allowed");
            sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
        }

        // The layer 2 text is composed before reason, location and contact are set on the
        // appearance; it reads the field values directly, not the appearance.
        embedLayer2SignatureText(sap);

        sap.setAcro6Layers(true);
        sap.setReason(signatureReason);	// display reason and location in signature box
        sap.setLocation(signatureLocation);
        sap.setContact(signatureContactInfo);
        // An invisible signature is produced only when visibleSignature is false and no field name
        // is given.
        if(visibleSignature || StringUtils.isNotEmpty(signatureFieldName)){
            createVisibleSignature(sap, stamper.getReader());
        }
        return sap;
    }

    private void createVisibleSignature(PdfSignatureAppearance sap, PdfReader reader) throws PdfSignerException {
        // Without a field name the rectangle and page are computed from the position settings;
        // with a field name the existing field supplies both, and only images are applied.
        if (StringUtils.isEmpty(signatureFieldName)) {
            checkSignaturePositionArguments(reader);
            if(image != null){
                embedImage(sap);
            }
            if(background != null){
                embedBackground(sap);
            }
            // The Rectangle takes left, bottom, right and top in PDF units; passing null as the
            // field name lets iText create a new field.
            sap.setVisibleSignature(new Rectangle(leftPositionInPixel, bottomPositionInPixel, leftPositionInPixel + signatureWidthInPixel, bottomPositionInPixel + signatureHeightInPixel), signaturePage, null);
        } 
        else {
            if(image != null){
                embedImage(sap);
            }
            if(background != null){
                embedBackground(sap);
            }
            try{
                // An IllegalArgumentException that iText raises for this field name is rethrown as
                // PdfSignerException so that callers see one exception type.
                sap.setVisibleSignature(signatureFieldName);
            }
            catch(IllegalArgumentException iae) {
                throw new PdfSignerException(iae.getMessage(), iae);
            }
        }
    }
    
    private void checkSignaturePositionArguments(PdfReader reader) throws PdfSignerException{
        //when signatureBox has been set, the mm position parameters are ignored
        if (signaturePage == 0) {
            signaturePage = reader.getNumberOfPages();	// sign on last page
        } else if(this.signaturePage > reader.getNumberOfPages()) {
            LOGGER.error("Specified pagenumber does not exist in the document");
            throw new PdfSignerException("Illegal page number");
        }
        // The page size includes rotation, so a rotated page is measured with width and height as
        // displayed.
        Rectangle rect = reader.getPageSizeWithRotation(signaturePage);
        SignatureBox theBox;
        if(this.signatureBox != null){
            theBox = this.signatureBox;
        }
        else {
            theBox = this.transformMMValuesToPdfUnits(rect);
        }
        // The box is validated against the page before any value is copied into the pixel fields,
        // so a rejected box leaves them unchanged.
        checkPositionParameters(
                theBox.getLeftX(),
                theBox.getBottomY(),
                theBox.getWidth(),
                theBox.getHeight(),
                rect);
        //no more processing needed, we can set all static values
        leftPositionInPixel = theBox.getLeftX();
        bottomPositionInPixel = theBox.getBottomY();
        signatureWidthInPixel = theBox.getWidth();
        signatureHeightInPixel = theBox.getHeight();      
    }    
    /**
     * 
     * This method transforms the mm position and size values to the internal pdf units.
     * Attention, the top position is measured from the top of the page, whereas
     * in pdf units the bottom is the origin.
     * 
     * @param rect  region rectangle in pdf units
     * @return SignatureBox containing position X, Y and Dimension in pdf units
     * 
     */
    private SignatureBox transformMMValuesToPdfUnits(Rectangle rect){
        //transform parameters to pdf box dimension units
        float leftPixel = leftPosition * ONE_MILLIMETER_IN_PDF;
        // The height is added because the PDF origin is at the bottom, so the box's bottom edge
        // lies at top position plus height below the page top.
        float topPixel = (topPosition + signatureHeight) * ONE_MILLIMETER_IN_PDF;
        float bottomPixel = rect.getHeight() - topPixel;
        
        int xfrom = Math.round(leftPixel);
        int yfrom = Math.round(bottomPixel);
        int boxwidth = Math.round(signatureWidth * ONE_MILLIMETER_IN_PDF);
        int boxheight = Math.round(signatureHeight * ONE_MILLIMETER_IN_PDF);
       
        return new SignatureBox(xfrom, yfrom, boxwidth, boxheight);
    }
    
     /**
      * Checks the right edge against the page width, the bottom edge against 0 and the top edge
      * against the page height. For example, on A4 (595 units wide) a left of 150 mm (425) plus a
      * width of 100 mm (284) gives 709 > 595, and the message reports about 250 mm against a page
      * width of 209 mm.
      */
     private void checkPositionParameters(int xfrom, int yfrom, int boxwidth, int boxheight, Rectangle rect) throws PdfSignerException{
        if((xfrom + boxwidth) > rect.getWidth()) {
            String message = "The specified right border ("
                + ((xfrom + boxwidth)/ONE_MILLIMETER_IN_PDF)
                + "mm) is not within the document anymore. The document has only width "
                + (int) (rect.getWidth() / ONE_MILLIMETER_IN_PDF)
                + "mm";
            LOGGER.error(message);
            throw new PdfSignerException(message);
       }
        // A negative bottom means the box reaches below the page; for example, top 250 mm plus
        // height 100 mm on A4 gives 842 - 992.25, which rounds to -150, and the box is rejected.
        if(yfrom < 0) {
            int errorBorder = (int)((rect.getHeight() - yfrom)/ONE_MILLIMETER_IN_PDF);
            String message = "Bottom border (" + errorBorder + " mm) of the signature is not within the document anymore. It has only heiht "
               + (int) (rect.getHeight() / ONE_MILLIMETER_IN_PDF) + "mm";
            LOGGER.error(message);
            throw new PdfSignerException(message);
        }
       if(yfrom + boxheight > rect.getHeight()) {
            String message = "Bottom border (" + ((yfrom + boxheight)/ONE_MILLIMETER_IN_PDF) + "mm) of the signature is not within the document anymore. It has only heiht "
               + (int) (rect.getHeight() / ONE_MILLIMETER_IN_PDF) + "mm";
            LOGGER.error(message);
            throw new PdfSignerException(message);
        }
     }
     
    private void embedImage(PdfSignatureAppearance sap)  throws PdfSignerException{
        Jpeg jpg = loadJpeg(image);
        // This render mode draws the graphic and the description text side by side in the
        // signature box.
        sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
        sap.setSignatureGraphic(jpg);

        LOGGER.debug("Successfully embedded "+ image.getAbsolutePath() + " into signature");
    }
    
    /**
     * Reads the whole file into an array sized by file.length() and lets the Jpeg constructor
     * parse it; a missing or unreadable file and a file that is not a valid JPEG map to different
     * PdfSignerException messages, and the stream is closed in every case.
     */
    private Jpeg loadJpeg(File file) throws PdfSignerException {
        Jpeg jpg = null;
        InputStream is = null;
        try {
            is = Files.newInputStream(file.toPath());
            byte[] imgbytes = new byte[(int) file.length()];
            is.read(imgbytes);
            jpg = new Jpeg(imgbytes);
        } catch (IOException ioe) {
            LOGGER.error("could not find or load image", ioe);
            throw new PdfSignerException("Error accessing image", ioe);
        } catch (BadElementException bee) {
            LOGGER.error("could not create JPEG file - file is not valid", bee);
            throw new PdfSignerException("Given file is not a valid JPG file", bee);
        }  
        finally {
            IOUtils.closeQuietly(is);
        }
        return jpg;
    }

    private void embedBackground(PdfSignatureAppearance sap)  throws PdfSignerException{
        Jpeg jpg = loadJpeg(background);
        // setImage places the JPEG as the background image of the appearance, behind the layer 2
        // text.
        sap.setImage(jpg);
        LOGGER.debug("Successfully embedded "+ background.getAbsolutePath() + " into signature background");
    }

    private void embedLayer2SignatureText(PdfSignatureAppearance sap) {		
        if (hideSignatureText) {
            sap.setLayer2Text(""); // just enable the layer, but don't write text
            return;
        }

        // Text order is reason and contact, then the signer line, then location and time; the
        // appearance's sign date supplies the time shown when no TSA URL is configured.
        String text = textSigReasonContact() + textSigName() + textSigLocDate(sap.getSignDate().getTime());

        FontFactory.register(ALBANY_FONT);
        // Looked up with Identity-H encoding and embedding enabled, so characters outside a
        // single-byte encoding can be shown.
        Font f = FontFactory.getFont("albany", "Identity-H", true);
        f.getBaseFont().setSubset(false); // embed the full font
        sap.setLayer2Font(f);

        // trim removes the trailing newline that textSigLocDate always appends, along with any
        // leading blank lines.
        sap.setLayer2Text(text.trim());
    }

    /**
     * Constructs the text that should appear in the signature icon
     */
    private String textSigName() {
        String text = "";
        if (textDigitallySigned != null) {
            text += this.textDigitallySigned;
        } else {
            text += "Digitally signed by ";
        }  
        if(alternativeSignerText != null){
            text = appendAlternativeSignerText(text);
        }
        else {
            text = appendInfoFromCertificate(text,keystore.getCertificateChain()[0]);
        }        
        text += NEWLINE_CHAR;
        
       return text;
   }
    
    private String appendAlternativeSignerText(String text){
        text += alternativeSignerText;
        return text;
    } 

    /**
     * Appends the subject common name and, only when the title attribute is not blank, ", " plus
     * the title; a subject with common name X and title Y therefore adds "X, Y".
     */
    protected String appendInfoFromCertificate(String text, Certificate certificate){
		X509Certificate signerCertificate = (X509Certificate) certificate;
        text += CertificateInfo.extractSubject(signerCertificate, BCStyle.CN);	//common name
        String title = CertificateInfo.extractSubject(signerCertificate, BCStyle.T);	//title
        if (StringUtils.isNotBlank(title)) {
            text += ", " + title;
        }
        return text;
    }

    /**
     * Location (if any) plus a time phrase and a newline. The TSA phrase is chosen whenever the
     * first configuration has a non-empty URL, before any timestamp request is made; otherwise
     * textLocalTime or the date's toString form is used.
     */
    private String textSigLocDate(Date date) {
        String text = "";  
        if (StringUtils.isNotEmpty(this.signatureLocation)) {
            text += this.signatureLocation + ", ";
        }
        if (tsaconfigs != null && !tsaconfigs.isEmpty() && !StringUtils.isEmpty(tsaconfigs.get(0).getTimeStampingAuthorityURL())) {
            if (textTsaTime != null) {
                text += textTsaTime;
            } else {
                text += "Time provided by TSA";
            }
        } else {
            if (textLocalTime != null) {
                text += textLocalTime;
            } else {
                text += date;
            }
        }
        text += NEWLINE_CHAR;
        return text;
    }
    
    /**
     * Signature reason and contact remarks
     */
    private String textSigReasonContact() {
        String text = "";
        
        if (StringUtils.isNotEmpty(this.signatureReason)) {
            if (signatureReasonLabelVisible && StringUtils.isNotEmpty(signatureReasonLabel)) {
                text += this.signatureReasonLabel;
                text += ONE_SPACE;
            }
            text += signatureReason;
            text += NEWLINE_CHAR;
            text += NEWLINE_CHAR;
        }

        if (StringUtils.isNotEmpty(this.signatureContactInfo)) {
            if (signatureContactLabelVisible && StringUtils.isNotEmpty(signatureContactLabel)) {
                text += this.signatureContactLabel;
                text += ONE_SPACE;
            }
            text += signatureContactInfo;
            text += NEWLINE_CHAR;
            text += NEWLINE_CHAR;
        }
        
        return text;
    }

    private PdfStamper getStamper(PdfReader reader, ByteArrayOutputStream baos) throws PdfSignerException {
        PdfStamper stamper = null;
        try {        
            // With append mode (true) the signature is added as an incremental update, so earlier
            // signatures keep covering unchanged bytes; without it the document is rewritten. The
            // '\0' version keeps the reader's PDF version.
            if (allowMultipleSignatures) {
                stamper = PdfStamper.createSignature(reader, baos, '\0', null, true);	// allow multiple signatures
            } else {
                stamper = PdfStamper.createSignature(reader, baos, '\0');
            }
            return stamper;
        } catch (IOException ioe) {
            LOGGER.error("Error accessing input file", ioe);
            throw new PdfSignerException("Error accessing input file", ioe);
        } catch (DocumentException de) {
            LOGGER.error("Error creating signature", de);
            throw new PdfSignerException("Error creating signature", de);
        }
    }

    private PdfReader checkInputFile() throws PdfSignerException {
        // Exactly one input source is required: neither or both is an error.
        if (StringUtils.isEmpty(this.inputFile) && this.inputFileByteArray == null) {
            LOGGER.error("Parameter Error: inputFile parameter is required");
            throw new PdfSignerException("Parameter Error: inputFile is required");
        }
        if (StringUtils.isNotEmpty(this.inputFile) && this.inputFileByteArray != null) {
            LOGGER.error("Parameter Error: only one input type can be specified - either path to file or byte[]");
            throw new PdfSignerException("Parameter Error: Parameter Error: only one input type can be specified - either path to file or byte[]");
        }
        
        PdfReader reader = getPdfReaderOfInputFile();
        
        // The checks run on the document as supplied, before this class applies its own
        // encryption, so an already encrypted input is rejected while the re-encrypted result
        // later passes.
        if (reader.isEncrypted()) {
            LOGGER.error("pdf is encrypted and can not be signed");
            throw new PdfSignerException("Input file error: PDF is encrypted and can not be signed.");
        }
        // Documents certified with form filling allowed pass this check.
        if (reader.getCertificationLevel() == PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED) {
            LOGGER.error("Input file is certified and can not be signed again.");
            throw new PdfSignerException("Input file error: PDF is certified and can not be signed again.");
        }
        
        if (!(userPassword == null && ownerPassword == null)) {
            reader = encryptPdf(reader);
        }
        return reader;
    }

    /**
     * Encrypts with printing and copying allowed; a null user password leaves the document
     * openable without one while still setting the owner password. The final true selects 128-bit
     * strength in this iText API, and the result is reopened with the owner password so that the
     * stamper gets full rights.
     */
    private PdfReader encryptPdf(PdfReader reader) throws PdfSignerException {
        LOGGER.debug("encrypting pdf with password");
        byte[] userPass = null;
        byte[] ownerPass = null;
        if (userPassword != null) {
            userPass = userPassword.getBytes();
        }
        if (ownerPassword == null) {
            // This writes the user password into the field, so it stays the owner password for
            // later sign() calls as well.
            ownerPassword = userPassword;
        }
        // Reached only when both passwords are null, which the guard in checkInputFile already
        // excludes.
        if (ownerPassword == null) {
            throw new PdfSignerException("no password provided");
        }
        ownerPass = ownerPassword.getBytes();
        
        try {
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            PdfEncryptor.encrypt(reader, encrypted, userPass, ownerPass,
                    PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, true);
            return new PdfReader(encrypted.toByteArray(), ownerPass);
        } catch (Exception e) {
            LOGGER.error("cannot encrypt pdf", e);
            throw new PdfSignerException("Cannot encrypt PDF", e);
        }
    }

    private PdfReader getPdfReaderOfInputFile() throws PdfSignerException {
       PdfReader reader = null;
       try {
           // The byte array takes precedence whenever it is set; checkInputFile has already
           // ensured that only one source exists.
           if(inputFileByteArray == null) {
                LOGGER.debug("open pdf from file "+ inputFile);
                reader = new PdfReader(this.inputFile);
            }
            else {
                LOGGER.debug("open pdf from byte[]");
                reader = new PdfReader(this.inputFileByteArray);
            }
        } catch (IOException ioe) {
            LOGGER.error("error opening source pdf");
            throw new PdfSignerException("Input File Error: Invalid input file", ioe);
        }
        // A document that parses but has no pages is rejected, since a page is needed for a
        // visible signature.
        if (reader.getNumberOfPages() == 0) {
            LOGGER.error("pdf does not contain any pages");
            throw new PdfSignerException("Input File Error: Invalid input file (empty)");
        }
        return reader;
    }

     /**
     * sets the inputFile
     *
     * @param inputFile
     */
    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }
    
    /**
     * sets the inputFile from byte[]
     *
     * @param inputFileData byte[] containing the file to sign
     */
    public void setInputFile(byte[] inputFileData) {
        // The array is cloned so that later changes by the caller do not alter the document being
        // signed; a null argument throws a NullPointerException here.
        inputFileByteArray = inputFileData.clone();
    }

    /**
     * Sets the left position in pdf coordinates (in mm) of the signature. Standard is 30.
     * The left position is interpreted as left-top corner.
     *
     * @param leftpos position (in mm) from left
     */
    public void setSignatureLeftPositionInMM(int leftpos) {
        // Only negative values are rejected; 0 is accepted here, and whether the box fits the page
        // is checked only at signing time.
        if(leftpos < 0){
            LOGGER.error("Left position argument must not be < 0");       
            throw new IllegalArgumentException("Left position argument must not be < 0");
        }
        this.leftPosition = leftpos;
    }

    /**
     * Sets the top position in pdf coordinates (in mm) of the signature. Standard is 30.
     * The top position is interpreted as left-top corner.
     *
     * @param toppos Position (in mm) from top
     */
    public void setSignatureTopPositionInMM(int toppos) {
        if(toppos < 0) {
            LOGGER.error("Top position argument must not be < 0");
            throw new IllegalArgumentException("Top position argument must not be < 0");
        }
        this.topPosition = toppos;
    }

    /**
     * Sets the width in pdf coordinates (in mm) of the signature. Standard is 100.
     *
     * @param width width of signature
     */
    public void setSignatureWidthInMM(int width) {
        // A width of 0 passes this check and gives a zero-width box at signing time.
        if(width < 0) {
            LOGGER.error("Width argument must not be < 0");
            throw new IllegalArgumentException("Width argument must not be < 0");
        }
        this.signatureWidth = width;
    }

    /**
     * Sets the height in pdf coordinates (in mm) of the signature. Standard is 100.
     *
     * @param height height of signature
     */
    public void setSignatureHeightInMM(int height) {
        if(height < 0){
            LOGGER.error("Height argument must not be < 0");
            throw new IllegalArgumentException("Height argument must not be < 0");
        }
        this.signatureHeight = height;
    }

    /**
     * Sets the signature reason. Default is no reason.
     *
     * @param reason signature reason
     */
    public void setSignatureReason(String reason) {
        this.signatureReason = reason;
    }
 
    /**
     * Sets the signature label reason. Default is no label.
     *
     * @param reason signature reason label
     */
    public void setSignatureReasonLabel(String reason){
        this.signatureReasonLabel = reason;
    }

    /**
     * @param allow: If set to true, multiple signatures are possible. If false
     * other signatures in the document are discarded. (default: true)
     */
    public void setAllowMultipleSignatures(boolean allow) {
        this.allowMultipleSignatures = allow;
    }

    /**
     * @param page: Page for signature (default: first page (1))
     */
    public void setSignaturePage(int page){
        // Only positive page numbers are accepted here; 0 (last page) must be requested through
        // setSignOnLastPage.
        if(page <= 0) {
            LOGGER.error("Illegal page size. Only positive numbers allowed");
            throw new IllegalArgumentException("Page size must be > 0");
        }
        this.signaturePage = page;        
    }

    /**
     * Sets the signature on the last page. Overwrites parameter page!
     */
    public void setSignOnLastPage(){
        // Page 0 is resolved to the real last page during signing, and that number then replaces 0
        // in the field.
        signaturePage = 0;	// sign on last page
    }
    
    /**
     * Sets the JPEG image. Standard is no image.
     *
     * @param image image file to display
     */
    public void setJpgImage(File image) {
        this.image = image;
    }

    /**
     * Sets the JPEG background. Standard is no background.
     *
     * @param image image to display in background
     */
    public void setJpgBackground(File image) {
        this.background = image;
    }

    /**
     * Sets if signature should be visible or not
     *
     * @param isSignatureVisible true if signature is visible
     */
    public void setSignatureVisible(boolean isSignatureVisible) {
        this.visibleSignature = isSignatureVisible;
    }


    /**
     * Set the signature certification level
     * @param signatureType certification level of signature
     */
    public void setSignatureType(SignatureType signatureType){
        this.signatureType = signatureType;
    }


    /**
     * Sets the text for signature contact
     * @param contact contact information
     */
    public void setSignatureContact(String contact){
        this.signatureContactInfo = contact;
    }
    
    public void setSignatureContactLabel(String contact){
        signatureContactLabel = contact;
    }

    /**
     * Returns if reason label is visible or not
     *
     * @return return true if reason has a label
     */
    public boolean isSignatureReasonLabelVisible() {
        return signatureReasonLabelVisible;
    }

    /**
     * Sets if reason label is visible or not
     *
     * @param signatureReasonLabelVisible set to true if reason label should be visible
     */
    public void setSignatureReasonLabelVisible(boolean signatureReasonLabelVisible) {
        this.signatureReasonLabelVisible = signatureReasonLabelVisible;
    }

    /**
     * Returns if contact label is visible or not
     *
     * @return return true if contact label is visible
     */
    public boolean isSignatureContactLabelVisible() {
        return signatureContactLabelVisible;
    }

    /**
     * Sets if contact label is visible or not
     *
     * @param signatureContactLabelVisible set to true if contact label should be visible
     */
    public void setSignatureContactLabelVisible(boolean signatureContactLabelVisible) {
        this.signatureContactLabelVisible = signatureContactLabelVisible;
    }
    

    /**
     * Sets the signature location
     *
     * @param location signatrue location
     */
    public void setSignatureLocation(String location){
        this.signatureLocation = location;
    }


    /**
     * If the signature field already exists, specify it's name. This will set
     * the position of the signature appearance n the signature field instead of
     * drawing it newly.
     *
     * @param signatureFieldName
     */
    public void setSignatureFieldName(String signatureFieldName) {
        this.signatureFieldName = signatureFieldName;
    }

    /**
     * The single configuration is wrapped in a new list, so the TSA loop tries just this one.
     */
    public void setTimestampingConfiguration(TimestampConfiguration timestampConfig) {
        this.tsaconfigs = new ArrayList<TimestampConfiguration>();
        this.tsaconfigs.add(timestampConfig);
    }

    public void setTimestampingConfiguration(List<TimestampConfiguration> tsaconfigs) {
        // The list is stored as given, not copied, so later changes by the caller affect the next
        // signing; null disables timestamping.
        this.tsaconfigs = tsaconfigs;
    }

    /**
     * If Set the PDF will be password protected. User password is needed to open document
     *
     * @param password
     */
    public void setUserPassword(String password){
        this.userPassword = password;
    }
    
    /**
     * Generate a random password for user with defined length and set it in the
     * Creator
     *
     * @param length: Length of password
     * @return: generated password
     */
    public String setGeneratedUserPassword(int length) {
        // The generated password is also returned, because it is never exposed again after being
        // stored.
        String password =  generatePassword(length);
        setUserPassword(password);
        return password;
    }

    /**
     * If Set the PDF will be password protected. Owner password can change password settings and protect/unprotect document
     *
     * @param password
     */
    public void setOwnerPassword(String password){
        this.ownerPassword = password;
    }

    /**
     * Generate a random password for owner with defined length and set it in the
     * Creator
     *
     * @param length: Length of password
     * @return: generated password
     */
    public String setGeneratedOwnerPassword(int length) {
        String password =  generatePassword(length);
        setOwnerPassword(password);
        return password;
    }
    
    public void setSignatureHashType(SignatureHashType hashType){
        this.signatureHashType = hashType;
    }
    
    /**
     * Draws each character uniformly with SecureRandom from 62 letters and digits; a length of 0
     * yields an empty string, and a negative length makes the StringBuilder constructor throw.
     */
    private String generatePassword(int length) {        
        String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for(int i = 0 ; i < length ; i ++){
            int pos = random.nextInt(validChars.length());
            sb.append(String.valueOf(validChars.charAt(pos)));
        }
        return sb.toString();
    }

    public void setTextDigitallySigned(String textDigitallySigned) {
        this.textDigitallySigned = textDigitallySigned;
    }

    public void setTextLocalTime(String textLocalTime) {
        this.textLocalTime = textLocalTime;
    }

    public void setTextTsaTime(String textTsaTime) {
        this.textTsaTime = textTsaTime;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setRequireTsa(boolean require) {
        this.requireTsa = require;
    }

    public void setHideSignatureText(boolean hideSignatureText) {
        this.hideSignatureText = hideSignatureText;
    }

    public void disableOcsp() {
        // Lasts only until the next sign call, because sign(ltv, enableOcsp) sets the field from
        // its argument.
        enableOcsp = false;
    }
  
    /**
     * Is keystoy used HSM
     *
     * @return true if HSM keystore is used
     */
    public boolean isHsmKeystoreUsed() {
        // False before the first sign() when the signer was built from an XML file, since keystore
        // is still null then.
        return isInitialized() && keystore instanceof SignerKeystoreJAP11;
    }

    /**
     * Is keystore initialized 
     *
     * @return true if keystor is initialized
     */
    public boolean isInitialized() {
        return keystore != null;
    }

    public void setProducerText(String producerText){
        this.producerText = producerText;
    }

    public void setAlternativeSignerText(String alternativeSignerText) {
        this.alternativeSignerText = alternativeSignerText;
    }
    
    public void setSignatureBox(SignatureBox signatureBox) {
        this.signatureBox = signatureBox;
    }
    
    /**
     * Hashes the range stream, which covers the whole output except the /Contents gap reserved by
     * preClose, in 8192-byte chunks with the hash type's algorithm; it must be called after
     * preClose.
     */
    byte[] getDocumentHash(PdfSignatureAppearance sap) throws NoSuchAlgorithmException {
        InputStream data = sap.getRangeStream();
        MessageDigest messageDigest = MessageDigest.getInstance(signatureHashType.getHashAlgName());
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = data.read(buf)) > 0) {
                messageDigest.update(buf, 0, n);
            }
        } catch (IOException e) {
            LOGGER.error("Cannot hash document", e);
        }
        return messageDigest.digest();
    }

    private byte[] getPKCS7SignedDocument(PdfSignatureAppearance sap, TimestampConfiguration tsaconfig) throws GeneralSecurityException {
        // Adding the Bouncy Castle provider again on later calls has no effect, since
        // Security.addProvider ignores a provider that is already installed.
        Security.addProvider(new BouncyCastleProvider());

        Certificate[] chain = keystore.getCertificateChain();        
        byte[] hash = getDocumentHash(sap);
        
        TSAClientSecurityToolsImpl tsc = null;
        byte[] ocsp = null;
        // OCSP is requested only in this branch: a TSA configuration is present, OCSP is enabled,
        // the signer certificate names an OCSP URL, and the chain holds an issuer at index 1.
        if (tsaconfig != null) {
            tsc = new TSAClientSecurityToolsImpl(tsaconfig);
        
            X509Certificate checkCert = (X509Certificate) chain[0];
            String url = PdfPKCS7.getOCSPURL(checkCert);
            LOGGER.debug("OCSP Url: " + url);
            if (!enableOcsp) {
                LOGGER.debug("OCSP disabled");
                url = null;
            }

            if (url != null && chain.length > 1) {
                try {
                    X509Certificate issuer = (X509Certificate) chain[1];
                    long start = System.currentTimeMillis();
                    ocsp = new OcspClientBouncyCastle(checkCert, issuer, url).getEncoded();
                    long diff = System.currentTimeMillis() - start;
                    LOGGER.debug("OCSP request: " + diff + "ms");
                } catch (Exception e) {
                    LOGGER.error("Cannot get OCSP, sign without OCSP", e);
                    ocsp = null;

                }
            }
        }
        // The same Calendar is passed to both PdfPKCS7 calls, so the signed attributes and the
        // encoded PKCS#7 carry the same signing time.
        Calendar cal = Calendar.getInstance();
        
        LOGGER.debug("Using hash algorithm: " + signatureHashType.getHashAlgName());
        // No CRLs are passed on this path; the key, chain and provider come from the keystore
        // selected in sign().
        PdfPKCS7 pkcs7 = new PdfPKCS7(keystore.getPrivateKey(), chain, null, signatureHashType.getHashAlgName(), this.keystore.getProvider().getName(), signatureHashType.isHasRsaData());
        
        // The authenticated attributes embed the document hash, the time and the optional OCSP
        // response; these attribute bytes are what gets signed, so getEncodedPKCS7 must receive
        // the same hash, Calendar and OCSP bytes.
        byte[] sh = pkcs7.getAuthenticatedAttributeBytes(hash, cal, ocsp);
        pkcs7.update(sh, 0, sh.length);
        
        return pkcs7.getEncodedPKCS7(hash, cal, tsc, ocsp);
    }
    
    /**
     * A certificate counts as root when its issuer fields match its own subject fields, meaning it
     * is self-issued.
     */
    private boolean isRootCA(X509Certificate certificate){
        return isIssuerFromFirstCertificateTheSubjectOfSecondCertificate(certificate, certificate);
    }
        
    /**
     * Every subject attribute must also occur in the issuer with the same number of values, and
     * each subject value must appear among the issuer values. Issuer attributes missing from the
     * subject are not checked, so subject {CN:[A]} against issuer {CN:[A], C:[CH]} still matches.
     */
    private boolean isIssuerFromFirstCertificateTheSubjectOfSecondCertificate(X509Certificate certificateWhereIssuerIsTaken, X509Certificate certificateWhereSubjectIsTaken){
        // compares the issuer fields of the first certificate with the subject fields of the second one
        PdfPKCS7.X509Name subject = PdfPKCS7.getSubjectFields(certificateWhereSubjectIsTaken);
        PdfPKCS7.X509Name issuer = PdfPKCS7.getIssuerFields(certificateWhereIssuerIsTaken);
        HashMap subjectFields = subject.getFields();
        HashMap issuerFields = issuer.getFields();
        Set keySetSubject = subjectFields.keySet();
        Set keySetIssuer = issuerFields.keySet();
        for(Object subKey: keySetSubject){
            if(keySetIssuer.contains(subKey)){
                ArrayList<Object> subValues = (ArrayList<Object>) subjectFields.get(subKey);
                ArrayList<Object> issValues = (ArrayList<Object>) issuerFields.get(subKey);
                if(subValues.size() != issValues.size()){
                    return false;
                }
                for (Object subValue : subValues) {
                    boolean found = false;
                    for (Object issValue : issValues) {
                        if (subValue instanceof String && issValue instanceof String) {
                            if (((String) subValue).equals((String) issValue)) {
                                found = true;
                            }
                        } else {
                            if (subValue.equals(issValue)) {
                                found = true;
                            }
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
            else{
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first certificate in chain order whose subject matches the given issuer; for a
     * self-issued root that is the root itself, and null when no candidate matches.
     */
    private X509Certificate getIssuerCertificateFromChain(X509Certificate certificateFromWhereTheIssuerFieldsAreTaken, List<X509Certificate> certificateChain){
        for (X509Certificate candidate : certificateChain) {
            if (isIssuerFromFirstCertificateTheSubjectOfSecondCertificate(certificateFromWhereTheIssuerFieldsAreTaken, candidate)) {
                return candidate;
            }
        }
        return null;
    }    
    
    /**
     * Collects CRLs only for entries not marked ocspRequested, so it must run after
     * resolveOCSPForLeavesWithSameOCSPUrlAndIssuer has set those flags; a failing download
     * propagates as GeneralSecurityException.
     */
    private CRL[] resolveCRL(List<ChainProcessingResult> chainResults) throws GeneralSecurityException{
        CRL[] totalCRL = new CRL[0];
        for(ChainProcessingResult entry: chainResults){
            if(!entry.ocspRequested){
                CRL[] crl = getCRLs(entry.subject);
                if(crl.length!=0){
                    totalCRL = (CRL[])ArrayUtils.addAll(totalCRL, crl);
                }
            }
        }
        return totalCRL;
    }
    
    /**
     * Walks the non-root entries. The first with an OCSP URL fixes the URL and issuer, and later
     * entries join only if they name the same URL and the very same issuer object; each joined
     * entry is marked so that resolveCRL skips it. An empty array means no OCSP response was
     * obtained.
     */
    private byte[] resolveOCSPForLeavesWithSameOCSPUrlAndIssuer(List<ChainProcessingResult> chainResults){
        List<X509Certificate> certificatesToRequest = new ArrayList<>();
        String url = "";
        X509Certificate issuer = null;
        for(ChainProcessingResult entry: chainResults){
            if(!isRootCA(entry.subject)){
                try {
                    String ocspUrl = PdfPKCS7.getOCSPURL(entry.subject);
                    if(ocspUrl != null){
                        if(url.isEmpty()){
                            issuer = entry.issuer;
                            url = ocspUrl;
                        }
                        // Reference equality works here because every issuer comes from
                        // getIssuerCertificateFromChain over the same list, so one issuer
                        // certificate is always the same object.
                        if(url.equals(ocspUrl) && issuer != null && issuer == entry.issuer){
                            certificatesToRequest.add(entry.subject);
                            entry.ocspRequested = true;
                        }
                    }
                }
                catch (CertificateParsingException ex) {
                    LOGGER.error("Certificate parsing error occured. Certificate will not be marked as OSCP requested.", ex);
                    for(ChainProcessingResult e: chainResults){
                        e.ocspRequested = false;
                    }
                }
            }
        }
        if(!certificatesToRequest.isEmpty()){
            // Only a certificate issued by the very same issuer joins, which in a chain is one
            // certificate: the request asks for that one.
            return new OcspClientBouncyCastle(certificatesToRequest.get(0), issuer, url).getEncoded();
        }
        return new byte[0];
    }

    /**
     * LTV variant: pairs each chain certificate with its issuer found in the same chain, obtains
     * OCSP for the leaves sharing one responder and issuer, fetches CRLs for the rest, and passes
     * both into the PKCS#7. Unlike the non-LTV path, enableOcsp is not read here, and the TSA
     * client only adds the timestamp.
     */
    private byte[] getPKCS7SignedDocumentLTV(PdfSignatureAppearance sap, TimestampConfiguration tsaconfig) throws GeneralSecurityException {
        Security.addProvider(new BouncyCastleProvider());

        Certificate[] chain = keystore.getCertificateChain();        
        byte[] hash = getDocumentHash(sap);
        
        List<X509Certificate> certificateChain = new ArrayList<>(10);
        for (Certificate cert : chain) {
            certificateChain.add((X509Certificate) cert);
        }
        
        TSAClientSecurityToolsImpl tsc = null;
        byte[] ocsp = null;

        if (tsaconfig != null) {
            tsc = new TSAClientSecurityToolsImpl(tsaconfig);
        }

        {            
            List<ChainProcessingResult> chainResults = new ArrayList<>(10);
            for(X509Certificate certificate: certificateChain){
                ChainProcessingResult result = new ChainProcessingResult(certificate, getIssuerCertificateFromChain(certificate, certificateChain));
                chainResults.add(result);
            }

            // Must run before resolveCRL, because it sets the ocspRequested flags that resolveCRL
            // reads.
            ocsp = this.resolveOCSPForLeavesWithSameOCSPUrlAndIssuer(chainResults);
            
            Calendar cal = Calendar.getInstance();

            LOGGER.debug("Using hash algorithm: " + signatureHashType.getHashAlgName());
            // CRLs for all certificates not covered by OCSP
            CRL[] crl =  resolveCRL(chainResults);
            
            PdfPKCS7 pkcs7 = new PdfPKCS7(keystore.getPrivateKey(), chain, crl, signatureHashType.getHashAlgName(), this.keystore.getProvider().getName(), signatureHashType.isHasRsaData());
            // An empty response becomes null so that PdfPKCS7 adds no OCSP attribute at all.
            if(ocsp.length == 0){
                ocsp = null;
            }
            byte[] sh = pkcs7.getAuthenticatedAttributeBytes(hash, cal, ocsp);

            pkcs7.update(sh, 0, sh.length);
            return pkcs7.getEncodedPKCS7(hash, cal, tsc, ocsp);
        }
    }

    /**
     * Downloads every distribution point whose URL starts with "http" and parses it as an X.509
     * CRL, skipping other schemes such as LDAP. Any failure, including one unreachable URL, is
     * wrapped in a GeneralSecurityException; inside the TSA loop this counts as a failed attempt
     * for that configuration.
     */
    private CRL[] getCRLs(Certificate certificate) throws GeneralSecurityException {
        try {
            List<String> points = getCrlDistributionPoint((X509Certificate) certificate);
            if (points.isEmpty()) {
                return new CRL[0];
            }
            List<CRL> crls = new ArrayList<>(10);
            for (String crlUrl : points) {
                if (!crlUrl.startsWith("http")) {
                    continue;
                }
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                URL url = new URL(crlUrl);
                try (InputStream crlStream = url.openStream()) {
                    X509CRL crl = (X509CRL) cf.generateCRL(crlStream);
                    crls.add(crl);
                }
            }
            return crls.toArray(new CRL[0]);
        } catch (Exception ex) {
            LOGGER.error("exception in getCRLS", ex);
            throw new GeneralSecurityException("arg", ex);
        }
    }
    
    private List<String> getCrlDistributionPoint(X509Certificate certificate) throws CertificateParsingException
    {
        ASN1InputStream oAsnInStream2 = null;
        ASN1InputStream oAsnInStream = null;
        try
        {
            // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the bytes
            // are parsed twice: first to unwrap the octet string, then to read the
            // CRLDistributionPoints sequence inside it.
            byte[] crldpExt = certificate.getExtensionValue(OID_CRL_DIST_POINTS);
            if (crldpExt == null)
            {
                // A certificate without the extension yields an empty list, which getCRLs answers
                // with no CRLs.
                return new ArrayList<>(10);
            }
            oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
            ASN1Primitive derObj = oAsnInStream.readObject();
            DEROctetString dos = (DEROctetString)derObj;
            byte[] crldpExtOctets = dos.getOctets();
            
            oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
            ASN1Primitive derObj2 = oAsnInStream2.readObject();
            return this.getDERValue(derObj2);
                    
        }
        catch (Exception e)
        {
            throw new CertificateParsingException(e);
        }
        finally {
            if(oAsnInStream != null){
                IOUtils.closeQuietly(oAsnInStream);
            }
            if(oAsnInStream2 != null){
                IOUtils.closeQuietly(oAsnInStream2);
            }
        }
    }
    
    /**
     * Recursively collects the string contents of a parsed extension. A DERSequence contributes
     * every element, while a DLSequence contributes only its first element. An implicit or empty
     * tag is read as an octet string and turned into a String with the platform charset, and an
     * explicit tag is unwrapped. Any other type returns null, which callers skip.
     */
    private List<String> getDERValue(ASN1Primitive derObj) {
        if (derObj instanceof DLSequence) {
            List<String> ret = new ArrayList<String>();
            DLSequence seq = (DLSequence)derObj;
            Enumeration<ASN1Primitive> enumeration = seq.getObjects();
            ASN1Primitive nestedObj = enumeration.nextElement();
            List<String> values = this.getDERValue(nestedObj);
            if(values != null)
                ret.addAll(values);
            return ret;
        } else if (derObj instanceof DERSequence) {
            List<String> ret = new ArrayList<String>();
            DERSequence seq = (DERSequence)derObj;
            Enumeration<ASN1Primitive> enumeration = seq.getObjects();
            while(enumeration.hasMoreElements()) {
                ASN1Primitive nestedObj = enumeration.nextElement();
                List<String> values = this.getDERValue(nestedObj);
                if(values != null)
                    ret.addAll(values);
            }
            return ret;
        }
        else if (derObj instanceof DERTaggedObject) {
            DERTaggedObject derTag = (DERTaggedObject)derObj;
            if(!derTag.isExplicit() || derTag.isEmpty()) { 
                DEROctetString derOct = (DEROctetString)derTag.getObject();
                String val = new String(derOct.getOctets());
                List<String> ret = new ArrayList<String>();
                ret.add(val);
                return ret;
            } else {
                ASN1Primitive nestedObj = derTag.getObject();
                return this.getDERValue(nestedObj);
            }
        }
        return null;     
    }
    
    /**
     * Working record for the LTV path: a chain certificate, its issuer from the same chain (null
     * if none was found), and the flag that resolveOCSPForLeavesWithSameOCSPUrlAndIssuer sets and
     * resolveCRL reads; the outer class accesses the fields directly.
     */
    private class ChainProcessingResult{
        public ChainProcessingResult(X509Certificate subject, X509Certificate issuer){
            this.subject = subject;
            this.issuer = issuer;
        }

        private boolean ocspRequested = false;
        private X509Certificate subject;
        private X509Certificate issuer;

        public boolean isOcspRequested() {
            return ocspRequested;
        }

        public void setOcspRequested(boolean ocspRequested) {
            this.ocspRequested = ocspRequested;
        }

        public X509Certificate getSubject() {
            return subject;
        }

        public X509Certificate getIssuer() {
            return issuer;
        }
    }
}
