/*
 * Builds a tree of PDF parts and their signatures: file nodes hold PDF bytes in filePart, while
 * signature nodes name a signature field and read it from their parent's bytes. addChild links
 * parent and child both ways, which getHash, getSignature and
 * RestServiceClientUtil.processSignatures rely on through getParent. Signature nodes start
 * checked, can be deselected with setCheck, and get a mandant and a random file name from
 * processNodes. Hashes are computed on first request and cached per node.
 */
package ch.admin.suis.client.core.service.to;

import ch.admin.suis.client.core.common.CertInspector;
import ch.admin.suis.client.core.common.PdfUtil;
import ch.admin.suis.client.core.common.SecurityProviderUtil;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.UnhandledException;
import org.apache.log4j.Logger;

public class PdfEntry {
    private static final Logger LOGGER = Logger.getLogger(PdfEntry.class);

    /**
     * Starts true for every node but only matters for signature nodes, see isCheck.
     */
    private boolean check;
    private String name;
    private List<PdfEntry> children;
    private String chosenMandant;
    private String chosenFileName;
    private boolean isFile;
    /**
     * Bytes of a file node; signature nodes use their parent's filePart instead.
     */
    private byte[] filePart;
    private PdfEntry parent;
    private String cachedHash;

    public PdfEntry(String name, boolean isFile){
	this.check = true;
	this.name = name;
	this.children = new ArrayList<PdfEntry>();
	this.isFile = isFile;
    }

    public void addChild(PdfEntry child){
	this.children.add(child);
	// The back link set here is what lets a signature node find its PDF bytes through getParent.
	child.setParent(this);
    }

    public void print(){
	print(0);
    }

    private void print(int indent) {
	// Example: a cycle, or a chain of more than 21 nested nodes, reaches indent 21 and throws
	// instead of recursing without end.
	if(indent > 20)
	    throw new RuntimeException("Loop detected");
	for(int i = 0; i < indent; i++)
	    System.out.print("   ");
	System.out.println(this.name);
	for(PdfEntry child : children){
	    child.print(indent + 1);
	}
    }

    public static int countSignatures(PdfEntry root) {
	int i = 0;
	// Counts every non-file node, the root included. Example: a file root with two signature
	// children, one holding a file with one more signature, gives 3.
	if(!root.isFile)
	    i++;
	for(PdfEntry entry : root.getChildren())
	    i += countSignatures(entry);
	return i;
    }

    public static int countCheckedSignatures(PdfEntry root) {
	int i = 0;
	// Same walk, skipping deselected signature nodes.
	if(root.check && !root.isFile)
	    i++;
	for(PdfEntry entry : root.getChildren())
	    i += countCheckedSignatures(entry);
	return i;
    }

    public boolean isFile() {
        return isFile;
    }

    public String getName() {
        return name;
    }

    public List<PdfEntry> getChildren() {
	return children;
    }

    public boolean isCheck() {
	// File nodes never count as checked, even though check starts true.
	return check && !isFile;
    }

    public String getChosenMandant() {
	return chosenMandant;
    }

    public void setChosenMandant(String chosenMandant) {
	this.chosenMandant = chosenMandant;
    }

    public void setFilePart(byte[] filePart) {
	this.filePart = filePart;
    }

    public byte[] getFilePart() {
	return filePart;
    }

    public void setParent(PdfEntry parent) {
	this.parent = parent;
    }

    public PdfEntry getParent() {
	return parent;
    }

    public String getHash() {
	// The cached value is returned even if filePart or the parent changes later.
	if(cachedHash != null)
	    return cachedHash;
	if(isFile()){
	    try {
		// File nodes hash their own bytes with SHA-256.
		cachedHash = PdfUtil.byteToHex(MessageDigest.getInstance(
			"SHA-256")
			.digest(getFilePart()));
		return cachedHash;
	    } catch (NoSuchAlgorithmException e) {
		LOGGER.error("Unknown algorithm for hash calculation", e);
		throw new UnhandledException(e);
	    }
	} else {
	    PdfReader reader = null;
	    try {
		reader = new PdfReader(getParent().getFilePart());
	    } catch (IOException e) {
		LOGGER.error("Exception reading a part of the pdf file", e);
		throw new UnhandledException(e);
	    }
	    final AcroFields af = reader.getAcroFields();
	    final PdfDictionary dic = af.getSignatureDictionary(getName());
	    final Provider provider = SecurityProviderUtil.getBouncyCastleSecurityProvider();
	    final String providerName = provider != null ? provider.getName() : null;
	    LOGGER.debug("Using provider: " + providerName);
	    // Verifying first yields the hash algorithm the signature declares, and the byte ranges
	    // are then digested with it, so the hash matches what the signature covers.
	    final PdfPKCS7 pk = af.verifySignature(getName(), providerName);
	    String hashAlg = pk.getHashAlgorithm();
	    // insert a hyphen into the algorithm name, e.g. "SHA256" -> "SHA-256"; "MD5" and
	    // "RIPEMD160" are digest names as they stand
	    hashAlg = hashAlg.replaceFirst("SHA", "SHA-");
	    final byte[] signHash = PdfUtil.byteRangeDigest(dic, reader, hashAlg);
	    cachedHash = PdfUtil.byteToHex(signHash);
	    return cachedHash;
	}
    }

    public void processNodes(PdfEntry child, String mandant) {
	// Every non-file node in the given subtree gets the same mandant and its own random name
	// ending in .pdf; the receiver's own fields are not used.
	if(!child.isFile()){
	    child.setChosenMandant(mandant);
	    child.setChosenFileName(UUID.randomUUID().toString() + ".pdf");

	}
	if(child.getChildren() != null)
	    for(PdfEntry next : child.getChildren())
		processNodes(next, mandant);
    }

    public void setCheck(boolean check) {
	this.check = check;
    }

    public PdfPKCS7 getSignature() {
	if(isFile)
	    return null;
	PdfReader reader = null;
	try {
	    // Re-reads the parent's bytes and re-verifies on each call with nothing cached, so
	    // getCommonName repeats this parsing.
	    reader = new PdfReader(getParent().getFilePart());
	} catch (IOException e) {
	    LOGGER.warn("got exception extracting signature", e);
	    throw new UnhandledException(e);
	}
	final AcroFields af = reader.getAcroFields();
	final Provider provider = SecurityProviderUtil.getBouncyCastleSecurityProvider();
	final String providerName = provider != null ? provider.getName() : null;
	LOGGER.debug("Using provider: " + providerName);
	return af.verifySignature(getName(), providerName);
    }

    public String getCommonName() {
	if(isFile)
	    return null;
	return CertInspector.getCommonName(getSignature().getSigningCertificate());
    }

    public void setChosenFileName(String chosenFileName) {
	this.chosenFileName = chosenFileName;
    }

    public String getChosenFileName() {
	return chosenFileName;
    }
    
}
