package ch.admin.suis.security.tools.timestamp;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * This class marks the Extended Key Usage extension as handled, so that a
 * critical Extended Key Usage extension does not cause trouble if the Java
 * PKIX algorithm builds and validates a certificate chain.
 */
public class TSAPKIXChecker extends PKIXCertPathChecker {

    private static final String OID_EXTENDED_KEY_USAGE = "2.5.29.37";

    /**
     * Declaring extendedKeyUsage as supported lets PKIX validation accept a chain where this
     * extension is critical instead of rejecting it as unrecognised.
     */
    private static final Set SUPPORTED_EXTENSIONS = Collections.singleton(OID_EXTENDED_KEY_USAGE);

    /*
     * (non-Javadoc)
     * 
     * @see java.security.cert.PKIXCertPathChecker#init(boolean)
     */
    @Override
    public void init(boolean forward) throws CertPathValidatorException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.cert.PKIXCertPathChecker#getSupportedExtensions()
     */

    @Override
    public Set getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.cert.PKIXCertPathChecker#isForwardCheckingSupported()
     */
    @Override
    public boolean isForwardCheckingSupported() {
        // Keeps no state between calls, so forward and reverse checking give the same result.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.cert.PKIXCertPathChecker#check(java.security.cert.
     * Certificate, java.util.Collection)
     */
    @Override
    public void check(Certificate cert, Collection unresolvedCritExts) throws CertPathValidatorException {
        // Only clears the extension from the unresolved set; its key purposes are not checked
        // here.
        X509Certificate xcert = (X509Certificate) cert;
        // Check the criticality of extendedKeyUsage
        byte[] ext = xcert.getExtensionValue(OID_EXTENDED_KEY_USAGE);
        // Certificates without the extension pass unchanged.
        if (ext == null) {
            // not in certificate
            return;
        }

        if (unresolvedCritExts != null) { // Restriction of
                                          // interface...nevertheless
                                          // not a problem, just don't
                                          // check of critical data
            unresolvedCritExts.remove(OID_EXTENDED_KEY_USAGE);
        }
    }

}
