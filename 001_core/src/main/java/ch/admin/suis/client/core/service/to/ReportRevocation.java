/*
 * Bean holding only the revocation state the service reported. The state is null until
 * setRevocationState is called.
 */
package ch.admin.suis.client.core.service.to;

/**
 * Revocation details of a signature report.
 */
public class ReportRevocation {
    private RevocationState revocationState;

    public RevocationState getRevocationState() {
        return revocationState;
    }

    public void setRevocationState(final RevocationState revocationState) {
        this.revocationState = revocationState;
    }
}
