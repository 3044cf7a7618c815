/*
 * Keeps a fixed set of CA certificates loaded from classpath resources and builds certificate
 * chains from them. The constructor loads each resource into a map keyed by subject name, skipping
 * any that fails. buildChain then walks upward from a given certificate, looking up each issuer
 * name in that map until no parent is found.
 */
package ch.admin.suis.security.tools.util;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CertificateStore {

	private static final Logger LOGGER = Logger.getLogger(CertificateStore.class);

	/**
	 * Keyed by the subject's X.500 name string; a later certificate with the same subject replaces
	 * an earlier one.
	 */
	private Map<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

	public CertificateStore() {

		/*
		 *  CA Certificates
		 */

		// Bundesverwaltung
		this.loadCertificate("certificates/Admin-Root-CA.cer");
		this.loadCertificate("certificates/Admin-CA-A-T01.cer");
		this.loadCertificate("certificates/Admin-CA3.cer");
		this.loadCertificate("certificates/AdminCA-CD-T01.cer");

		// SwissGovernment
		this.loadCertificate("certificates/Swiss+Government+Root+CA+I.crt");
		this.loadCertificate("certificates/Swiss+Government+Enhanced+CA+01.crt");
		this.loadCertificate("certificates/Swiss+Government+Enhanced+CA+02.crt");
		this.loadCertificate("certificates/Swiss+Government+Qualified+CA+01.cer");

		// QuoVadis
		this.loadCertificate("certificates/QuoVadis_Root_CA.cer");
		this.loadCertificate("certificates/QuoVadis_SuisseID_Advanced_CA.cer");
		this.loadCertificate("certificates/QuoVadis_SuisseID_Qualified_CA.cer");

		// Swisscom
		this.loadCertificate("certificates/Swisscom_Root_CA.cer"); 
		this.loadCertificate("certificates/Swisscom_Diamant_CA.cer"); 
		this.loadCertificate("certificates/Swisscom_Saphir_CA.cer");
		this.loadCertificate("certificates/Swisscom_SuisseID_Diamant_CA.cer"); 
		this.loadCertificate("certificates/Swisscom_SuisseID_Saphir_CA.cer");
		
		// QuoVadis G3
		this.loadCertificate("certificates/QuoVadis_Root_CA_1G3.cer"); 
		this.loadCertificate("certificates/QuoVadis_Enterprise_Trust_CA_1G3.cer"); 
		this.loadCertificate("certificates/QuoVadis_Swiss_Regulated_CA_1G3.cer");

		// Swiss_Government_Enhanced_CA_02, new
		this.loadCertificate("certificates/Swiss_Government_Enhanced_CA_02_new.crt");

		this.loadCertificate("certificates/Qualified_CH_Platinum_G22.cer");
	  
		LOGGER.debug("Loaded " + certificates.size() + " certificates");

	}

	private void loadCertificate(final String certificate) {
		// A missing or unparsable resource is logged and skipped, so the store may hold fewer
		// certificates than are listed.
		try (InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(certificate)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
			String name = cert.getSubjectX500Principal().getName();
			certificates.put(name, cert);
		} catch (Exception e) {
			// We'll not fail, just give an message
			LOGGER.error("Cannot load " + certificate, e);
		}
	}

	/**
	 * Links are found by issuer name alone. Stops when the issuer is not stored or the parent is
	 * the certificate itself; the ten-step cap ends any loop. Example: leaf issued by a stored
	 * intermediate, intermediate by a stored self-issued root gives [leaf, intermediate, root],
	 * since the third lookup returns the root itself.
	 */
	public X509Certificate[] buildChain(final X509Certificate certificate) {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		X509Certificate crt = certificate;
		LOGGER.debug("building chain for certificate: " + crt.getSubjectX500Principal().getName());
		for (int i = 0; i < 10; i++) {
			chain.add(crt);
			LOGGER.debug("    added certificate: " + crt.getSubjectX500Principal().getName());
			String name = crt.getIssuerX500Principal().getName();
			X509Certificate parent = certificates.get(name);
			if ((parent == null) || (parent.equals(crt))) {
				break;
			}
			crt = parent;
		}
		return chain.toArray(new X509Certificate[0]);
	}

}
