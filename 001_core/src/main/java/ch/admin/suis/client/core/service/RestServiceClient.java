/*
 * Sends signature validation requests to a REST validation service and returns its responses.
 * validateOneSignature reads one named signature field from PDF bytes, hashes the document and the
 * signed byte range, and sends them. validateOneRequest opens files as streams and hands them to
 * validateOneRequestS, which reads each stream, lists its signatures, works out how much of the
 * file they cover and posts all files in one request. validateMultipleRequests walks a PdfEntry
 * tree and calls validateOneSignature once per checked entry. Every request ends in serverCall,
 * which posts JSON to the service using the shared ServiceConfig.
 */
package ch.admin.suis.client.core.service;

import ch.admin.suis.client.core.common.PdfUtil;
import ch.admin.suis.client.core.common.SecurityProviderUtil;
import ch.admin.suis.client.core.service.to.FileReport;
import ch.admin.suis.client.core.service.to.FileRequest;
import ch.admin.suis.client.core.service.to.Mandator;
import ch.admin.suis.client.core.service.to.PdfEntry;
import ch.admin.suis.client.core.service.to.ServiceInputV2;
import ch.admin.suis.client.core.service.to.SignatureCoverageStatus;
import ch.admin.suis.client.core.service.to.SignatureReport;
import ch.admin.suis.client.core.service.to.SignatureTO;
import ch.admin.suis.client.core.service.to.StreamRequest;
import ch.admin.suis.client.core.service.to.UserRequest;
import ch.admin.suis.client.core.service.to.ValidatableFile;
import ch.admin.suis.client.core.service.to.ValidationResponseV2;
import ch.glue.ltvdetector.diff.DiffFinder;
import ch.glue.ltvdetector.diff.DiffResult;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.sun.jersey.api.client.WebResource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Implementation of the @see IRestServiceClient interface for validation requests 
 * on the validation service
 *
 */
public class RestServiceClient implements IRestServiceClient {
  private static final String SHA_256 = "SHA-256";

  private static final Logger LOGGER = Logger.getLogger(RestServiceClient.class);

  private final ServiceConfig config;

  /**
   * Constructor
   * 
   * @param serviceUrl
   *          the url of the service to call
   */
  public RestServiceClient(String serviceUrl) {
    // Builds a ServiceConfig from the URL alone and takes the same path as the config constructor.
    this(new ServiceConfig(serviceUrl));
  }

  /**
   * Constructor
   * 
   * @param config
   *          the configuration of the service client
   */
  public RestServiceClient(ServiceConfig config) {
    this.config = config;
    if (config.isUseProxyAuthentication()) {
      // Authenticator.setDefault is process-wide, so it affects every HTTP connection in the JVM,
      // and a later client built with proxy authentication replaces it.
      Authenticator.setDefault(new ProxyAuthenticator(this.config.getProxyUser(), this.config.getProxyPass()));
    }
  }

  @Override
  public Mandator[] getAllMandators(Locale locale) {
    LOGGER.info("Calling getAllMandators for language: " + locale.getLanguage());
    WebResource webResource = RestServiceClientUtil.createWebResource(this.config);
    // Only the language code of the locale goes into the query, so Locale.GERMANY and
    // Locale.GERMAN both send "de"; the locale must not be null because getLanguage is called on
    // it above.
    return webResource.path("service").path("getMandators").queryParam("language", locale.getLanguage()).type(MediaType.APPLICATION_JSON_TYPE).get(Mandator[].class);
  }

  @Override
  public ValidationResponseV2 validatePkcs7(CMSSignedData pkcs7, byte[] plainHash, String mandant) throws IOException {
    // Same as the four-argument form with service statistics logging turned off.
    return validatePkcs7(pkcs7,plainHash,mandant,false);
  }

  @Override
  public ValidationResponseV2 validatePkcs7(CMSSignedData pkcs7, byte[] plainHash, String mandant, boolean doLogs) throws IOException {
    // The CMS blob is wrapped as a single signature in a single file, and plainHash serves as both
    // the signature digest and the document hash. The signature date is the current time, not a
    // time read from the signature.
    SignatureTO sigTo = new SignatureTO();
    sigTo.setSignatureContent(pkcs7.getEncoded());
    sigTo.setSignatureDate(new Date());
    sigTo.setSignatureDigest(plainHash);
    sigTo.setSignatureName("sigName");
    List<SignatureTO> sigs = new ArrayList<SignatureTO>();
    sigs.add(sigTo);
    List<ValidatableFile> files = new ArrayList<ValidatableFile>();
    ValidatableFile file = new ValidatableFile();
    files.add(file);
    file.setDocumentHash(plainHash);
    file.setDocumentName("doc");
    file.setSignatures(sigs);
    file.setMandant(mandant);

    // By the argument order used in validateOneRequestS, this asks for no PDF report, sends fixed
    // user organisation, user name, language "de" and report name values, and does not process
    // unsigned files.
    ServiceInputV2 request = RestServiceClientUtil.createServiceInput(false, "userOrg", "userName", "de", "examplecorp", files, false);
    return serverCall(request, doLogs);
  }

  @Override
  public ValidationResponseV2 validateOneSignature(byte[] fileToValidate, String mandant, boolean pdfReport, String sigName, String docName, String userOrganisation, String userName, String language, String reportName) throws NoSuchAlgorithmException, IOException {
    // Same as the full form with doLogs false.
    return validateOneSignature(fileToValidate, mandant, pdfReport, sigName, docName, userOrganisation, userName, language, reportName, false);
  }

  @Override
  public ValidationResponseV2 validateOneSignature(byte[] fileToValidate, String mandant, boolean pdfReport, String sigName, String docName, String userOrganisation, String userName, String language, String reportName, boolean doLogs) throws NoSuchAlgorithmException, IOException {
    // The document hash is always SHA-256 over the whole file, whatever hash algorithm the
    // signature itself uses.
    byte docHash[] = MessageDigest.getInstance(SHA_256).digest(fileToValidate);
    PdfReader reader = new PdfReader(fileToValidate);
    AcroFields af = reader.getAcroFields();
    PdfDictionary dic = af.getSignatureDictionary(sigName);
    // A missing field produces an error response without any server call; the reader is closed
    // first because this path returns early.
    if (dic == null) {
      ValidationResponseV2 error = new ValidationResponseV2();
      error.setError("Signaturefield with name " + sigName + " doesn't exist.");
      reader.close();
      return error;
    }

    Provider provider = SecurityProviderUtil.getBouncyCastleSecurityProvider();
    String providerName = provider != null ? provider.getName() : null;
    LOGGER.debug("Using provider: " + providerName);
    // Bouncy Castle is used as the provider when available
    PdfPKCS7 pk = af.verifySignature(sigName, providerName);

    // The raw Contents bytes are the signature as stored in the PDF, sent to the service
    // unchanged.
    PdfString obj = dic.getAsString(PdfName.CONTENTS);
    byte[] contentsKey = obj.getOriginalBytes();

    String hashAlg = pk.getHashAlgorithm();
    // Turns names like "SHA256" into "SHA-256" so MessageDigest accepts them.
    hashAlg = cleanHashAlgo(hashAlg);
    // Digests the signature's byte range with the signature's own algorithm, for example SHA-256
    // after cleanHashAlgo, so the service can compare it with the digest inside the signature.
    byte[] signHash = PdfUtil.byteRangeDigest(dic, reader, hashAlg);

    List<String> ordered = PdfUtil.orderSignatures(af, af.getSignatureNames());
    // sigPos is the field's index in the order PdfUtil gives; indexOf yields -1 if the name is not
    // in that list.
    int sigPos = ordered.indexOf(sigName);

    // A missing signing date is passed on as null rather than as a Date.
    SignatureTO sig = RestServiceClientUtil.createSignatureTo(contentsKey, signHash, pk.getSignDate() != null ? pk.getSignDate().getTime() : null, sigName, af.signatureCoversWholeDocument(sigName), sigPos);
    List<SignatureTO> sigs = new ArrayList<SignatureTO>();
    sigs.add(sig);
    List<ValidatableFile> files = new ArrayList<ValidatableFile>();
    ValidatableFile file = new ValidatableFile();
    files.add(file);
    file.setDocumentHash(docHash);
    file.setDocumentName(docName);
    file.setSignatures(sigs);
    file.setMandant(mandant);

    // If the PDF changed after the last signature, DiffFinder decides whether the changes are
    // acceptable; otherwise the signature counts as covering the document.
    boolean docModifiedAfterLastSignature = PdfUtil.docModifiedAfterLastSignature(reader);
    file.setDocModifiedAfterLastSignature(docModifiedAfterLastSignature);
    if (docModifiedAfterLastSignature) {
      file.setSignatureCoverageStatus(checkTheModifications(fileToValidate));
    } else {
      file.setSignatureCoverageStatus(SignatureCoverageStatus.COVERED);
    }
    ServiceInputV2 request = RestServiceClientUtil.createServiceInput(pdfReport, userOrganisation, userName, language, reportName, files, false);
    LOGGER.debug("Checking signature: " + sigName);
    // The reader is closed before the network call; the request already holds all the bytes and
    // hashes it needs.
    reader.close();
    return serverCall(request, doLogs);
  }
  
  /**
   * @param fileToValidate
   * @throws IOException
   */
  private SignatureCoverageStatus checkTheModifications(byte[] fileToValidate) throws IOException {
    // Scans the whole file; only if every difference found is allowed does the result become
    // MODIFIED_ACCEPTABLE, and any other difference gives MODIFIED_INVALID.
    DiffResult result = new DiffFinder().checkFile(fileToValidate);
    return result.areAllDifferencesAllowed() ? SignatureCoverageStatus.MODIFIED_ACCEPTABLE : SignatureCoverageStatus.MODIFIED_INVALID;
  }

  /**
   * @param hashAlg
   */
  private String cleanHashAlgo(String hashAlg) {
    // "MD5" and "RIPEMD160" are digest names as they stand
    return hashAlg.replaceFirst("SHA", "SHA-");
  }

  @Override
  public List<ValidationResponseV2> validateMultipleRequests(UserRequest request, boolean wantPdf) throws NoSuchAlgorithmException, IOException {
    // Same as the three-argument form with doLogs false.
    return validateMultipleRequests(request, wantPdf, false);
  }

  @Override
  public List<ValidationResponseV2> validateMultipleRequests(UserRequest request, boolean wantPdf, boolean doLogs) throws NoSuchAlgorithmException, IOException {
    // Responses are added in the order processEntryV2 visits entries, one per entry marked for
    // checking, so an empty list means nothing was marked.
    PdfEntry rootNode = request.getRootNode();
    List<ValidationResponseV2> responses = new ArrayList<ValidationResponseV2>();
    processEntryV2(rootNode, responses, request.getUserName(), request.getUserOrg(), request.getLanguage(), wantPdf, doLogs);
    return responses;
  }

  @Override
  public ValidationResponseV2 validateOneRequest(List<FileRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName) throws NoSuchAlgorithmException, IOException, IllegalArgumentException {
    return validateOneRequest(fileRequests, wantPdf, userOrganisation, userName, language, reportName, false, false);
  }

  @Override
  public ValidationResponseV2 validateOneRequest(List<FileRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs) throws NoSuchAlgorithmException, IOException, IllegalArgumentException {
    return validateOneRequest(fileRequests, wantPdf, userOrganisation, userName, language, reportName, doLogs, false);
  }

  @Override
  public ValidationResponseV2 validateOneRequest(List<FileRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs, boolean processUnsignedFiles) throws NoSuchAlgorithmException, IOException, IllegalArgumentException {
    // Each FileRequest becomes a FileInputStream plus its mandant and the file's short name from
    // File.getName.
    List<StreamRequest> streamRequest = new ArrayList<StreamRequest>();
    try {
      for (FileRequest fileRequest : fileRequests) {
        FileInputStream fis = new FileInputStream(fileRequest.getFile());
        // A stream joins the list only after it opens, so if a later file is missing the finally
        // block still closes the ones opened before it.
        streamRequest.add(new StreamRequest(fis, fileRequest.getMandant(), fileRequest.getFile().getName()));
      }
      // validateOneRequestS reads every stream fully before returning, so closing them afterwards
      // in finally is enough.
      return validateOneRequestS(streamRequest, wantPdf, userOrganisation, userName, language, reportName, doLogs, processUnsignedFiles);
    } finally {
      for (StreamRequest pending : streamRequest) {
        pending.getStream().close();
      }
    }
  }

  @Override
  public ValidationResponseV2 validateOneRequestS(List<StreamRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName) throws NoSuchAlgorithmException, FileNotFoundException, IOException, IllegalArgumentException {
    // Defaults are doLogs false and processUnsignedFiles false.
    return validateOneRequestS(fileRequests, wantPdf, userOrganisation, userName, language, reportName, false, false);
  }

  @Override
  public ValidationResponseV2 validateOneRequestS(List<StreamRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs) throws NoSuchAlgorithmException, FileNotFoundException, IOException, IllegalArgumentException {
    // Default is processUnsignedFiles false.
    return validateOneRequestS(fileRequests, wantPdf, userOrganisation, userName, language, reportName, doLogs, false);
  }

  /**
   * Collects the signatures of all given streams and validates them in one service call.
   *
   * @throws FileNotFoundException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  @Override
  public ValidationResponseV2 validateOneRequestS(List<StreamRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs, boolean processUnsignedFiles) throws NoSuchAlgorithmException, FileNotFoundException, IOException, IllegalArgumentException {
    // Set once any file yields at least one signature; checked after the loop.
    boolean atLeastOneSig = false;
    List<ValidatableFile> filesToValidateTO = new ArrayList<ValidatableFile>();
    for (StreamRequest fileRequest : fileRequests) {
      InputStream stream = fileRequest.getStream();
      ValidatableFile signedFile = new ValidatableFile();
      // Every file joins the request, unsigned ones too, in the order of fileRequests.
      filesToValidateTO.add(signedFile);
      List<SignatureTO> signatures = new ArrayList<SignatureTO>();
      // Reads the whole stream into memory; this method does not close it, so the caller owns it.
      byte[] fileByteArr = IOUtils.toByteArray(stream);
      byte[] docHash = MessageDigest.getInstance(SHA_256).digest(fileByteArr);
      // A null root means no signatures were listed, and the file keeps an empty signature list.
      PdfEntry rootNode = PdfUtil.listSignatures(fileRequest.getFileName(), fileByteArr, true);
      if (rootNode != null) {
        RestServiceClientUtil.processSignatures(rootNode, signatures);
      }
      if (!signatures.isEmpty()) {
        atLeastOneSig = true;
      }
      signedFile.setSignatures(signatures);
      signedFile.setDocumentHash(docHash);
      signedFile.setDocumentName(fileRequest.getFileName());
      signedFile.setMandant(fileRequest.getMandant());
      // Needs the filled signature list and the raw bytes, since the coverage check may scan the
      // file again.
      evaluateSignatureCoverageStatus(signedFile, signatures, fileByteArr);
    }
    // Thrown before any server call. For example, two unsigned PDFs with processUnsignedFiles
    // false raise IllegalArgumentException, while with true they are sent and each is marked
    // UNSIGNED.
    if (!atLeastOneSig  && !processUnsignedFiles) {
      throw new IllegalArgumentException("No files given contain a signature!");
    }
    ServiceInputV2 serviceInput = RestServiceClientUtil.createServiceInput(wantPdf, userOrganisation, userName, language, reportName, filesToValidateTO, processUnsignedFiles);
    return serverCall(serviceInput, doLogs);
  }

  /**
   * @param signedFile
   * @param signatures
   * @param fileByteArr
   * @throws IOException
   */
  private void evaluateSignatureCoverageStatus(ValidatableFile signedFile, List<SignatureTO> signatures, byte[] fileByteArr) throws IOException {
    // coversAll becomes true if any one signature covers the whole document.
    boolean coversAll = false;
    for (SignatureTO sig : signatures) {
      if (sig.isCoversWholeDocument()) {
        coversAll = true;
      }
    }
    // With no signatures coversAll stays false, so an unsigned file is also marked as modified
    // after its last signature.
    signedFile.setDocModifiedAfterLastSignature(!coversAll);
    if (signatures.isEmpty()) {
      // Example: no signatures gives UNSIGNED; two signatures where one covers the whole file
      // gives COVERED; two where neither does go to DiffFinder.
      signedFile.setSignatureCoverageStatus(SignatureCoverageStatus.UNSIGNED);
    } else if (coversAll) {
      signedFile.setSignatureCoverageStatus(SignatureCoverageStatus.COVERED);
    } else if (!signatures.isEmpty() && !coversAll) {
      signedFile.setSignatureCoverageStatus(checkTheModifications(fileByteArr));
    }
  }

  /**
   * @param serviceInput
   * @param doLogs
   */
  private ValidationResponseV2 serverCall(ServiceInputV2 serviceInput, boolean doLogs) {
    // A new web resource is built on each call; it POSTs the input as JSON to service/v3 and reads
    // a JSON ValidationResponseV2 back.
    ValidationResponseV2 validatorResult = RestServiceClientUtil.createWebResource(config).path("service").path("v3").type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(ValidationResponseV2.class, serviceInput);
    // Logging runs only after a successful response, so a failed call leaves no input log here.
    if (doLogs) {
      logInputOutputInformation(serviceInput, validatorResult);
    }
    return validatorResult;
  }

  /**
   * Called for additional information in the log
   * @param serviceInput
   * @param validatorResult
   */
  private void logInputOutputInformation(ServiceInputV2 serviceInput, ValidationResponseV2 validatorResult) {
    // Logs the request, each file with its signatures, then the response with each file report's
    // validity, its modification flag and each signature's validity, all at info level.
    LOGGER.info("Request = " + serviceInput);
    for (ValidatableFile f : serviceInput.getValidatableFiles()) {
      LOGGER.info("Files to validate :");
      LOGGER.info(f);
      LOGGER.info("Signatures in " + f.getDocumentName() + " :");
      for (SignatureTO sig : f.getSignatures()) {
        LOGGER.info(sig);
      }
    }
    LOGGER.info("Response = " + validatorResult);
    LOGGER.info("File reports:");
    for (FileReport fr : validatorResult.getFileReports()) {
      LOGGER.info(fr);
      LOGGER.info("Validity of file report is " + fr.isValid());
      LOGGER.info("Document modified after last signature: " + fr.isDocModifiedAfterLastSignature());
      for (SignatureReport sr : fr.getSignatureReports()) {
        LOGGER.info("Signature " + sr.getSignatureName() + " is " + sr.isValid().toString());
      }
    }
  }


  /**
   * @param entry
   * @param responses
   * @param userName
   * @param userOrg 
   * @param language 
   * @param wantPdf 
   * @param doLogs 
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  private void processEntryV2(PdfEntry entry, List<ValidationResponseV2> responses, String userName, String userOrg, String language, boolean wantPdf, boolean doLogs) throws NoSuchAlgorithmException, IOException {
    // Depth-first: children are handled before the entry itself, so nested entries add their
    // responses first.
    if (entry.getChildren() != null) {
      for (PdfEntry oneEntry : entry.getChildren()) {
        processEntryV2(oneEntry, responses, userName, userOrg, language, wantPdf, doLogs);
      }
    }
    if (entry.isCheck()) {
      // The parent entry supplies the file bytes and document name, the entry's own name is the
      // signature field name, and its chosen file name becomes the report name.
      ValidationResponseV2 resp = validateOneSignature(entry.getParent().getFilePart(), entry.getChosenMandant(), wantPdf, entry.getName(), entry.getParent().getName(), userOrg, userName, language, entry.getChosenFileName(), doLogs);
      responses.add(resp);
    }
  }

}
