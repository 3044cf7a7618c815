package ch.admin.suis.client.core.common;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * This class collects some of the information out of a X509Certificate.
 */
public class CertInspector {
    public static final Logger LOGGER = Logger.getLogger(CertInspector.class);

    /**
     * Returns the first CN value of the subject as a plain string; an
     * ArrayIndexOutOfBoundsException follows when the subject has no CN, and a null certificate
     * fails at once.
     */
    public static String getCommonName(final X509Certificate certToInspect) {
        // Extract CN
        X500Principal principal = certToInspect.getSubjectX500Principal();
        // create BC X500Name object out of JDK X500Principal object
        X500Name x500Name = new X500Name(principal.getName());
        // extract correct RDNs
        RDN x500Rdn = x500Name.getRDNs(BCStyle.CN)[0];
        // getFirst takes only the first attribute of a multi-valued RDN.
        return IETFUtils.valueToString(x500Rdn.getFirst().getValue());
    }
}
