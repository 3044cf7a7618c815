package ch.admin.suis.client.core.service;

import ch.admin.suis.client.core.common.CustomSSLSocketFactory;
import ch.admin.suis.client.core.common.PdfUtil;
import ch.admin.suis.client.core.common.SecurityProviderUtil;
import ch.admin.suis.client.core.service.to.PdfEntry;
import ch.admin.suis.client.core.service.to.ServiceInputV2;
import ch.admin.suis.client.core.service.to.SignatureTO;
import ch.admin.suis.client.core.service.to.ValidatableFile;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.io.IOException;
import java.security.Provider;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Package-private helpers that build the REST client, the request body and the signature transfer
 * objects for the validation service. Not instantiable.
 */
class RestServiceClientUtil
{
    private static final Logger LOGGER = Logger.getLogger(RestServiceClientUtil.class);

    private RestServiceClientUtil()
    {
    }

    /**
     * This method creates a client, adds a basic authentication filter if a user is configured,
     * and returns a resource for the server url in the serviceConfig.
     *
     * @param serviceConfig The validation service config data.
     * @return A new web resource for the service url.
     */
    static WebResource createWebResource(final ServiceConfig serviceConfig)
    {
        final Client client = createClient(serviceConfig);
        final WebResource webResource = client.resource(serviceConfig.getServiceUrl());
        // Basic authentication is added only when a non-blank user is configured. A blank or
        // whitespace-only user sends no credentials at all, even if a password is set.
        if (StringUtils.isNotBlank(serviceConfig.getBasicAuthUser()))
        {
            webResource.addFilter(new HTTPBasicAuthFilter(
                    serviceConfig.getBasicAuthUser(),
                    serviceConfig.getBasicAuthPassword()
            ));
        }
        // When enabled, every request and response is written to standard output, including the
        // basic authentication header if one is present.
        if (serviceConfig.isDumpRequestResponse()){
            webResource.addFilter(new LoggingFilter(System.out));
        }
        
        return webResource;
    }

    /**
     * Without an SSL context the client falls back to the default HTTPS settings of the platform
     * and the configured cipher list is ignored.
     */
    private static Client createClient(final ServiceConfig serviceConfig) {
        ClientConfig config = new DefaultClientConfig();
        final SSLContext sslContext = serviceConfig.getSslContext();
        if (sslContext != null) {
            config.getProperties().put(
                HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
                new HTTPSProperties(null, sslContext) {
                    // Overridden so that every HTTPS connection uses a socket factory limited to
                    // the configured ciphers. The hostname verifier is set only when one exists,
                    // otherwise the connection keeps its default.
                    public void setConnection(HttpsURLConnection connection) {
                        final HostnameVerifier hostnameVerifier = getHostnameVerifier();
                        if (hostnameVerifier != null) {
                            connection.setHostnameVerifier(hostnameVerifier);
                        }
                        connection.setSSLSocketFactory(new CustomSSLSocketFactory(sslContext, serviceConfig.getEnabledCiphers()));
                    }
                }
            );
        }
        return Client.create(config);
    }

    /**
     * Prepares the request data sent to the service.
     *
     * @param pdfReport             Whether a pdf report should be created or not.
     * @param userOrganisation      The user organisation.
     * @param userName              The user name.
     * @param language              The language for the pdf report.
     * @param pdfOutputFileName     The file name of the pdf report.
     * @param filesToValidateTO     The files to validate.
     * @param processUnsignedFiles  Whether unsigned files should be processed.
     * @return A newly created service input object.
     */
    static ServiceInputV2 createServiceInput(final boolean pdfReport,
                                             final String userOrganisation,
                                             final String userName,
                                             final String language,
                                             final String pdfOutputFileName,
                                             final List<ValidatableFile> filesToValidateTO,
                                             final boolean processUnsignedFiles)
    {
        final ServiceInputV2 serviceInput = new ServiceInputV2();
        serviceInput.setLanguage(language);
        serviceInput.setPdfOutputFileName(pdfOutputFileName);
        serviceInput.setPdfReport(pdfReport);
        serviceInput.setUserName(userName);
        serviceInput.setUserOrganisation(userOrganisation);
        serviceInput.setValidatableFiles(filesToValidateTO);
        serviceInput.setProcessUnsignedFiles(processUnsignedFiles);
        return serviceInput;
    }

    /**
     * Creates SignatureTO.
     *
     * @param contents             Signature content.
     * @param sigDigest            Signature digest.
     * @param sigDate              Signature date.
     * @param signatureName        Signature name.
     * @param coversWholeDocument  Whether the signature covers the whole document.
     * @param sigPosition          Position of the signature in the signature order.
     * @return A newly created SignatureTO object.
     */
    static SignatureTO createSignatureTo(final byte[] contents,
                                         final byte[] sigDigest,
                                         final Date sigDate,
                                         final String signatureName,
                                         final boolean coversWholeDocument,
                                         final int sigPosition)
    {
        final SignatureTO signature = new SignatureTO();
        signature.setSignatureContent(contents);
        signature.setSignatureDate(sigDate);
        signature.setSignatureDigest(sigDigest);
        signature.setSignatureName(signatureName);
        signature.setCoversWholeDocument(coversWholeDocument);
        signature.setSignaturePosition(sigPosition);
        return signature;
    }

    /**
     * process the signature tree recursively
     * @param entry the current entry
     * @param sigs the list to which process signatures are added
     * @throws IOException if a pdf part can't be read
     */
    static void processSignatures (final PdfEntry entry, final List<SignatureTO> sigs) throws IOException
    {
        // Children are handled before this entry, so signatures nested deeper in the tree are
        // added to the list before those of their ancestors.
        if(entry.getChildren() != null)
        {
            for(final PdfEntry oneEntry : entry.getChildren())
                processSignatures(oneEntry, sigs);
        }


        // Only signature entries that are still marked for checking are processed. File entries
        // never pass this test.
        if(entry.isCheck())
        {
            // A signature entry holds no bytes itself. The signed revision is read from its parent
            // file entry, which must therefore be set.
            final byte[] signedBytes = entry.getParent().getFilePart();
            final String signatureName = entry.getName();
            LOGGER.debug("Checking signatures: " + signatureName);
            final PdfReader reader = new PdfReader(signedBytes);
            final AcroFields af = reader.getAcroFields();
            // Assumes the signature name exists in the parent revision; a missing dictionary makes
            // the CONTENTS lookup below fail with a NullPointerException.
            final PdfDictionary dic = af.getSignatureDictionary(signatureName);

            final List <String> ordered = PdfUtil.orderSignatures(af, af.getSignatureNames());
            // Index in signing order, or -1 if the name is not among the ordered signatures.
            final int sigPos = ordered.indexOf(signatureName);

            final Provider provider = SecurityProviderUtil.getBouncyCastleSecurityProvider();
            // A null provider name lets the PDF library pick its default provider.
            final String providerName = provider != null ? provider.getName() : null;
            LOGGER.debug("Using provider: " + providerName);

            final PdfString obj = dic.getAsString(PdfName.CONTENTS);
            final byte[] contentsKey = obj.getOriginalBytes();
            byte[] signHash = null;
            Date signDate = null;


            try
            {
                final PdfPKCS7 pk = af.verifySignature(signatureName, providerName);
                String hashAlg = pk.getHashAlgorithm();
                // insert a hyphen into the algorithm name, e.g. "SHA256" -> "SHA-256"; "MD5" and
                // "RIPEMD160" are digest names as they stand
                hashAlg = hashAlg.replaceFirst("SHA", "SHA-");

                // hash of the signed byte ranges, to check that the document has not been changed
                signHash = PdfUtil.byteRangeDigest(dic, reader, hashAlg);
                final Calendar localSignDate = pk.getSignDate();
                if (localSignDate != null)
                {
                    signDate = localSignDate.getTime();
                }
            }
            catch (final ExceptionConverter exceptionConverter)
            {
                LOGGER.warn("Could not verify signature and extract PdfPkcs7: " + exceptionConverter.getMessage());
            }

            // The raw CONTENTS bytes are sent even when verification failed.
            final SignatureTO sig = createSignatureTo(contentsKey, signHash, signDate, signatureName,
                                                      af.signatureCoversWholeDocument(signatureName), sigPos);
            sigs.add(sig);
        }
    }
}
