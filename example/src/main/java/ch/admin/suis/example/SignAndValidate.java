/*
 * Runs the client path once from the command line. It loads the settings into the shared Config,
 * then signs a PDF with a PKCS#12 key and a timestamp. It prints the PDF's signatures, sends the
 * signed file to the validation service and writes the report container it returns. Each step uses
 * the file that the step before it wrote, so the order is fixed. Exit status 2 means wrong
 * arguments and 1 means a validation error.
 */
package ch.admin.suis.example;

import ch.admin.suis.client.core.common.Config;
import ch.admin.suis.client.core.common.PdfUtil;
import ch.admin.suis.client.core.service.RestServiceClient;
import ch.admin.suis.client.core.service.to.FileReport;
import ch.admin.suis.client.core.service.to.FileRequest;
import ch.admin.suis.client.core.service.to.SignatureReport;
import ch.admin.suis.client.core.service.to.ValidationResponseV2;
import ch.admin.suis.security.tools.PdfSigner;
import ch.admin.suis.security.tools.keystore.SignerKeystorePKCS12;
import ch.admin.suis.security.tools.timestamp.TimestampConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.Collections;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signs a PDF with a PKCS#12 keystore and a timestamp, lists its signatures, validates it through
 * the validation service named in the settings and writes the report container.
 */
public final class SignAndValidate {

    private SignAndValidate() {
    }

    /**
     * @param args settings.properties input.pdf keystore.p12 password tsa-url signed.pdf container.pdf
     */
    public static void main(String[] args) throws Exception {
        // All seven arguments are needed. With any other count, the usage is printed and the
        // program exits with status 2 before any file is read.
        if (args.length != 7) {
            System.err.println("usage: SignAndValidate settings.properties input.pdf keystore.p12 password tsa-url"
                    + " signed.pdf container.pdf");
            System.exit(2);
        }
        // Config is a shared instance, and init must run before its webservice URL, default
        // mandator and language are read below.
        Config config = Config.getInstance();
        config.init(new PropertiesConfiguration(new File(args[0])));
        Security.addProvider(new BouncyCastleProvider());

        PdfSigner signer;
        // The keystore stream is closed as soon as the PdfSigner is built, so later calls on the
        // signer cannot use that stream.
        try (InputStream keystore = new FileInputStream(args[2])) {
            signer = new PdfSigner(new SignerKeystorePKCS12(keystore, args[3]));
        }
        signer.setInputFile(args[1]);
        signer.setTimestampingConfiguration(new TimestampConfiguration(args[4]));
        signer.setRequireTsa(true);
        File signed = new File(args[5]);
        // The signed bytes are written to disk first, because the listing and the validation below
        // take the File and not the bytes.
        Files.write(signed.toPath(), signer.sign());
        System.out.println("Signed " + args[1] + " as " + signed + " (signature " + signer.getSignatureName() + ")");

        System.out.println("Signatures:");
        PdfUtil.listSignatures(signed).print();

        RestServiceClient client = new RestServiceClient(config.getWebserviceUrl());
        ValidationResponseV2 response = client.validateOneRequest(
                Collections.singletonList(new FileRequest(signed, config.getDefaultMandator())), true, "Example",
                "example", config.getLanguage(), "report.pdf");
        // A service error ends the run with status 1, so no report container is written in that
        // case.
        if (response.getError() != null) {
            System.out.println("Validation error: " + response.getError());
            System.exit(1);
        }
        System.out.println("Validation: " + response.isValid() + " (integrity " + response.isValidSig()
                + ", certificate " + response.isValidCert() + ", timestamp " + response.isValidTimestamp()
                + ", revocation " + response.isValidRevoc() + ", mandator " + response.isValidMandant() + ")");
        // Prints one line for each file and, under it, one indented line for each of its
        // signatures.
        for (FileReport file : response.getFileReports()) {
            System.out.println("  " + file.getDocumentName() + ": " + file.isValid() + ", "
                    + file.getSignatureCoverageStatus());
            for (SignatureReport signature : file.getSignatureReports()) {
                System.out.println("    " + signature.getSignatureName() + ": " + signature.isValid());
            }
        }
        File container = PdfUtil.writeReportV2(args[6], Collections.singletonList(response));
        System.out.println("Report container: " + container);
    }
}
