/*
 * Certificate kinds, from chain roles such as ROOT to holder kinds such as PERSON, plus UNKNOWN.
 */
package ch.admin.suis.client.core.service.to;

public enum CertificateType {
	ROOT,
	INTERMEDIATE,
	PERSON,
	ORGANISATION,
	MACHINE, 
	TIMESTAMP, 
	UNKNOWN;
}
