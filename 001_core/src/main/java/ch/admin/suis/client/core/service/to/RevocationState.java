/*
 * Three revocation outcomes, UNKNOWN alongside the revoked and not-revoked cases.
 */
package ch.admin.suis.client.core.service.to;

public enum RevocationState {
    REVOKED, NOT_REVOKED, UNKNOWN;
}
