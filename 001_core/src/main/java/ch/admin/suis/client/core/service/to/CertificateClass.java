/*
 * Lists certificate classes A, B and C plus an UNKNOWN value.
 */
package ch.admin.suis.client.core.service.to;

public enum CertificateClass{
    CLASS_A,
    CLASS_B,
    CLASS_C,
    UNKNOWN;
}
