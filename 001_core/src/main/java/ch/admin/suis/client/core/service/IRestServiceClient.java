package ch.admin.suis.client.core.service;

import ch.admin.suis.client.core.service.to.FileRequest;
import ch.admin.suis.client.core.service.to.Mandator;
import ch.admin.suis.client.core.service.to.StreamRequest;
import ch.admin.suis.client.core.service.to.UserRequest;
import ch.admin.suis.client.core.service.to.ValidationResponseV2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.cms.CMSSignedData;

/**
 * Interface to the validation service
 *
 */
public interface IRestServiceClient {
    /**
     * calls the Service, parameter language for the mandator list
     * @param language
     */
	Mandator[] getAllMandators(Locale language);

	/**
	 * checks for multiple signature requests, returns a list of responses for multiple signature requests
	 *
	 * @param userRequest
	 * @throws NoSuchAlgorithmException
	 * @throws IOException 
	 */
	List<ValidationResponseV2> validateMultipleRequests(UserRequest userRequest, boolean wantPdf, boolean doLogs) throws NoSuchAlgorithmException, IOException;

	/**
	 * checks for multiple signature requests, returns a list of responses for multiple signature requests
	 *
	 * @param userRequest
	 * @throws NoSuchAlgorithmException
	 * @throws IOException 
	 */
	List<ValidationResponseV2> validateMultipleRequests(UserRequest userRequest, boolean wantPdf) throws NoSuchAlgorithmException, IOException;
	

	/**
	 * checks all signatures on all documents of this call, returns only 1
	 * response for all signatures
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	ValidationResponseV2 validateOneRequest(List<FileRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs) throws NoSuchAlgorithmException, IOException, IllegalArgumentException;

	/**
	 * checks all signatures on all documents of this call, returns only 1
	 * response for all signatures
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	ValidationResponseV2 validateOneRequest(List<FileRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs, boolean processUnsignedFiles) throws NoSuchAlgorithmException, IOException, IllegalArgumentException;

	/**
	 * checks all signatures on all documents of this call, returns only 1
	 * response for all signatures
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	ValidationResponseV2 validateOneRequest(List<FileRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName) throws NoSuchAlgorithmException, IOException, IllegalArgumentException;

	/**
	 * checks all signatures on all documents of this call, returns only 1
	 * response for all signatures
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws FileNotFoundException 
	 */
	ValidationResponseV2 validateOneRequestS(List<StreamRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs) throws NoSuchAlgorithmException, FileNotFoundException, IOException, IllegalArgumentException;

	/**
	 * checks all signatures on all documents of this call, returns only 1
	 * response for all signatures
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws FileNotFoundException 
	 */
	ValidationResponseV2 validateOneRequestS(List<StreamRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName, boolean doLogs, boolean processUnsignedFiles) throws NoSuchAlgorithmException, FileNotFoundException, IOException, IllegalArgumentException;

	/**
	 * checks all signatures on all documents of this call, returns only 1
	 * response for all signatures
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws FileNotFoundException 
	 */
	ValidationResponseV2 validateOneRequestS(List<StreamRequest> fileRequests, boolean wantPdf, String userOrganisation, String userName, String language, String reportName) throws NoSuchAlgorithmException, FileNotFoundException, IOException, IllegalArgumentException;

	/**
	 * checks the signature field with the given name in the given file, returns only 1 response
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	ValidationResponseV2 validateOneSignature(byte[] file, String mandant, boolean pdfReport, String sigName, String docName, String userOrganisation, String userName, String language, String reportName) throws NoSuchAlgorithmException, IOException;

	/**
	 * checks the signature field with the given name in the given file, returns only 1 response
	 *
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	ValidationResponseV2 validateOneSignature(byte[] file, String mandant, boolean pdfReport, String sigName, String docName, String userOrganisation, String userName, String language, String reportName, boolean doLogs) throws NoSuchAlgorithmException, IOException;

	/**
	 * checks any CMS Signature 
	 *
	 * @param pkcs7
	 * @param plainHash
	 * @param mandant
	 * @throws IOException 
	 */
	ValidationResponseV2 validatePkcs7(final CMSSignedData pkcs7, final byte[] plainHash, String mandant) throws IOException;

	/**
	 * checks CMS Signature, setting a flag to write service stats logs
	 *
	 * @param pkcs7
	 * @param plainHash
	 * @param mandant
	 * @throws IOException 
	 */
	ValidationResponseV2 validatePkcs7(CMSSignedData pkcs7, byte[] plainHash, String mandant, boolean doLogs) throws IOException;

	
	
}
