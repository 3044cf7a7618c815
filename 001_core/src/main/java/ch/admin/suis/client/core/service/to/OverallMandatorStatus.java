/*
 * Holds a mandator name and its overall status; isValid returns the same value as getStatus, and
 * FileReport.mandatorRequirementsNotMet reads it, treating only INVALID as failing.
 */
package ch.admin.suis.client.core.service.to;

public class OverallMandatorStatus {
    private String mandator;
    private ValidStatus status;

    /**
     * Returns the overall mandator status.
     */
    public ValidStatus isValid() {
        return status;
    }

    public String getMandator() {
        return mandator;
    }

    public void setMandator(final String mandator) {
        this.mandator = mandator;
    }

    public ValidStatus getStatus() {
        return status;
    }

    public void setStatus(final ValidStatus status) {
        this.status = status;
    }
}
