package ch.admin.suis.client.core.service.to;

/**
 * Mandator details of a signature report: the mandator the signature was checked against.
 */
public class ReportMandator {
    /**
     * Holds the mandator name as reported. It stays null until set.
     */
    private String mandator;

    public String getMandator() {
        return mandator;
    }

    public void setMandator(final String mandator) {
        this.mandator = mandator;
    }
}
