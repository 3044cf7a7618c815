/*
 * Stand-in for the signature validation service that RestServiceClient calls, which cannot be had
 * here. It reads the client's ServiceInputV2 JSON and answers a ValidationResponseV2 JSON whose
 * short reports it computes from the signatures: INTEGRITY, CERTIFICATE, TIMESTAMP, REVOCATION and
 * MANDATOR, with a PDF report when one is asked for.
 */
package ch.admin.suis.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.datatype.DatatypeFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;

/**
 * Computes validation responses.
 */
public class StubValidationService {

    private static final String VALID = "VALID";
    private static final String INVALID = "INVALID";

    private static final ASN1ObjectIdentifier ADBE_REVOCATION = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");

    private final ObjectMapper json = new ObjectMapper();
    private final Properties mandators = new Properties();

    public StubValidationService() throws IOException {
        try (InputStream in = StubValidationService.class.getResourceAsStream("mandators.properties")) {
            mandators.load(in);
        }
    }

    private List<String> mandatorNames() {
        final List<String> names = new ArrayList<String>();
        for (String name : mandators.getProperty("mandators").split(",")) {
            names.add(name.trim());
        }
        return names;
    }

    /**
     * @return the mandators with their description in the language (English when the language is
     *         unknown), as the client's JSON provider reads an array: {"mandator":[...]}
     */
    public byte[] getMandators(final String language) throws IOException {
        final ObjectNode result = json.createObjectNode();
        final ArrayNode list = result.putArray("mandator");
        for (String name : mandatorNames()) {
            final ObjectNode mandator = list.addObject();
            mandator.put("name", name);
            mandator.put("description", mandators.getProperty(name + "." + language, mandators.getProperty(name + ".en")));
        }
        return json.writeValueAsBytes(result);
    }

    /**
     * @param request the ServiceInputV2 JSON
     * @return the ValidationResponseV2 JSON
     */
    public byte[] validate(final byte[] request) throws IOException {
        final JsonNode input = json.readTree(request);
        final ObjectNode response = json.createObjectNode();
        final ArrayNode fileReports = json.createArrayNode();
        boolean signed = false;
        for (JsonNode file : list(input.get("validatableFiles"))) {
            final String mandant = text(file.get("mandant"));
            final boolean knownMandant = mandant != null && mandatorNames().contains(mandant);
            final ObjectNode report = fileReports.addObject();
            report.put("documentName", text(file.get("documentName")));
            report.put("documentHash", text(file.get("documentHash")));
            report.put("mandator", mandant);
            report.put("docModifiedAfterLastSignature", file.path("docModifiedAfterLastSignature").asBoolean());
            report.put("signatureCoverageStatus", text(file.get("signatureCoverageStatus")));
            final ObjectNode requirements = report.putObject("mandatorRequirements");
            requirements.put("mandator", mandant);
            requirements.put("status", knownMandant ? VALID : INVALID);
            final ArrayNode signatureReports = report.putArray("signatureReports");
            for (JsonNode signature : list(file.get("signatures"))) {
                signed = true;
                signatureReports.add(checkSignature(signature, mandant, knownMandant));
            }
        }
        if (!signed && !input.path("processUnsignedFiles").asBoolean()) {
            response.put("error", "No signature found in the given files");
            return json.writeValueAsBytes(response);
        }
        response.set("fileReports", fileReports);
        if (input.path("pdfReport").asBoolean()) {
            response.put("pdfOutputFileName", text(input.get("pdfOutputFileName")));
            response.put("pdfReport", pdfReport(fileReports));
        }
        return json.writeValueAsBytes(response);
    }

    private ObjectNode checkSignature(final JsonNode signature, final String mandant, final boolean knownMandant)
            throws IOException {
        final ObjectNode report = json.createObjectNode();
        report.put("signatureName", text(signature.get("signatureName")));
        final ArrayNode reports = report.putArray("reports");
        final byte[] digest = signature.hasNonNull("signatureDigest") ? signature.get("signatureDigest").binaryValue() : null;
        final String dateText = text(signature.get("signatureDate"));
        final Date date = dateText == null ? new Date()
                : DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(dateText).toGregorianCalendar().getTime();

        final byte[] content = signature.get("signatureContent").binaryValue();
        SignerInformation signer = null;
        X509Certificate certificate = null;
        Store<X509CertificateHolder> certificates = null;
        CMSSignedData cms = null;
        try {
            cms = new CMSSignedData(content);
            certificates = cms.getCertificates();
            signer = cms.getSignerInfos().getSigners().iterator().next();
            certificate = new JcaX509CertificateConverter().getCertificate(
                    (X509CertificateHolder) certificates.getMatches(signer.getSID()).iterator().next());
        } catch (Exception e) {
            addReport(reports, "INTEGRITY", INVALID, "The signature cannot be read: " + e.getMessage());
        }
        if (signer != null) {
            addReport(reports, "INTEGRITY", integrity(content, signer, certificate.getPublicKey(), digest) ? VALID : INVALID, "Integrity");
            boolean current;
            try {
                certificate.checkValidity(date);
                current = true;
            } catch (Exception e) {
                current = false;
            }
            addReport(reports, "CERTIFICATE", current ? VALID : INVALID, "Certificate at " + dateText);
            final String timestamp = timestamp(signer);
            addReport(reports, "TIMESTAMP", timestamp, "Timestamp");
            report.putObject("timestampDetails").put("timestampStatus",
                    VALID.equals(timestamp) ? VALID : "INFO".equals(timestamp) ? "MISSING" : "NOT_VALID");
            final String revocation = revocation(cms, signer, certificates, certificate);
            addReport(reports, "REVOCATION", revocation, "Revocation");
            report.putObject("revocationDetails").put("revocationState",
                    VALID.equals(revocation) ? "NOT_REVOKED" : INVALID.equals(revocation) ? "REVOKED" : "UNKNOWN");
        }
        addReport(reports, "MANDATOR", knownMandant ? VALID : INVALID, "Mandator " + mandant);
        report.putObject("mandatorDetails").put("mandator", mandant);
        return report;
    }

    /**
     * The messageDigest attribute equals the digest sent, and the signer's signature verifies with
     * the public key alone: whether the certificate was valid is CERTIFICATE's question.
     */
    private boolean integrity(final byte[] content, final SignerInformation signer,
            final PublicKey key, final byte[] digest) {
        if (digest == null) {
            return false;
        }
        try {
            final CMSSignedData withDigest = new CMSSignedData(
                    Collections.singletonMap(signer.getDigestAlgOID(), digest), content);
            return withDigest.getSignerInfos().getSigners().iterator().next()
                    .verify(new JcaSimpleSignerInfoVerifierBuilder().build(key));
        } catch (Exception e) {
            return false;
        }
    }

    /** VALID for a token that verifies and stamps the signature value, INFO for none. */
    private String timestamp(final SignerInformation signer) {
        final AttributeTable unsigned = signer.getUnsignedAttributes();
        final Attribute attribute = unsigned == null ? null
                : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            return "INFO";
        }
        try {
            final TimeStampToken token = new TimeStampToken(new CMSSignedData(
                    attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
            @SuppressWarnings("unchecked")
            final Collection<X509CertificateHolder> tsa = token.getCertificates().getMatches(token.getSID());
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.iterator().next()));
            final TimeStampTokenInfo info = token.getTimeStampInfo();
            final MessageDigest imprint = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId());
            return MessageDigest.isEqual(imprint.digest(signer.getSignature()), info.getMessageImprintDigest())
                    ? VALID : INVALID;
        } catch (Exception e) {
            return INVALID;
        }
    }

    /**
     * By a CRL of the signer's issuer carried in the CMS (its CRL set, or the signed attribute
     * adbe-revocationInfoArchival that PDF signatures use): VALID or INVALID, UNSURE without one.
     */
    @SuppressWarnings("unchecked")
    private String revocation(final CMSSignedData cms, final SignerInformation signer,
            final Store<X509CertificateHolder> certificates, final X509Certificate certificate) {
        final List<X509CRLHolder> crls = new ArrayList<X509CRLHolder>(cms.getCRLs().getMatches(null));
        final Attribute archival = signer.getSignedAttributes() == null ? null
                : signer.getSignedAttributes().get(ADBE_REVOCATION);
        if (archival != null) {
            for (ASN1Encodable entry : (ASN1Sequence) archival.getAttrValues().getObjectAt(0)) {
                final ASN1TaggedObject tagged = (ASN1TaggedObject) entry;
                if (tagged.getTagNo() == 0) {
                    for (ASN1Encodable crl : (ASN1Sequence) tagged.getObject()) {
                        crls.add(new X509CRLHolder(CertificateList.getInstance(crl)));
                    }
                }
            }
        }
        for (X509CRLHolder holder : crls) {
            try {
                final X509CRL crl = new JcaX509CRLConverter().getCRL(holder);
                if (!crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())) {
                    continue;
                }
                for (X509CertificateHolder issuer : certificates.getMatches(null)) {
                    final X509Certificate candidate = new JcaX509CertificateConverter().getCertificate(issuer);
                    if (candidate.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                        crl.verify(candidate.getPublicKey());
                        return crl.isRevoked(certificate) ? INVALID : VALID;
                    }
                }
            } catch (Exception e) {
                return INVALID;
            }
        }
        return "UNSURE";
    }

    private void addReport(final ArrayNode reports, final String type, final String status, final String message) {
        final ObjectNode report = reports.addObject();
        report.put("type", type);
        report.put("valid", status);
        report.put("message", message);
    }

    private byte[] pdfReport(final ArrayNode fileReports) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Document document = new Document();
        try {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("Validation report"));
            for (JsonNode file : fileReports) {
                document.add(new Paragraph("File " + text(file.get("documentName")) + ", mandator "
                        + text(file.get("mandator")) + ", coverage " + text(file.get("signatureCoverageStatus"))));
                for (JsonNode signature : file.get("signatureReports")) {
                    document.add(new Paragraph("  Signature " + text(signature.get("signatureName"))));
                    for (JsonNode report : signature.get("reports")) {
                        document.add(new Paragraph("    " + text(report.get("type")) + ": " + text(report.get("valid"))));
                    }
                }
            }
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    /** The client's JSON writes a list of one element as the element itself. */
    private static List<JsonNode> list(final JsonNode node) {
        if (node == null || node.isNull()) {
            return Collections.emptyList();
        }
        final List<JsonNode> result = new ArrayList<JsonNode>();
        if (node.isArray()) {
            node.forEach(result::add);
        } else {
            result.add(node);
        }
        return result;
    }

    private static String text(final JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }
}
