/*
 * Holds how a certificate is described in a report: its qualification level, class A to C, type,
 * and flags for hardware, approved and swiss. Every field is set through setters; enum fields stay
 * null until set.
 */
package ch.admin.suis.client.core.service.to;

public class ReportCertificate {

    // qualifiziert, fortgeschritten, geregelt
    private CertificateQualification qualification;

    // Klasse A, B, C
    private CertificateClass classification;

    /**
     * Role or holder kind of the certificate; null until setType is called.
     */
    private CertificateType type;
    
    /**
     * These flags default to false when never set.
     */
    private boolean hardware;
    private boolean approved;
    private boolean swiss;

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(final boolean approved) {
        this.approved = approved;
    }

    public CertificateClass getClassification() {
        return classification;
    }

    public void setClassification(final CertificateClass classification) {
        this.classification = classification;
    }

    public boolean isHardware() {
        return hardware;
    }

    public void setHardware(final boolean hardware) {
        this.hardware = hardware;
    }

    public CertificateQualification getQualification() {
        return qualification;
    }

    public void setQualification(final CertificateQualification qualification) {
        this.qualification = qualification;
    }

    public boolean isSwiss() {
        return swiss;
    }

    public void setSwiss(final boolean swiss) {
        this.swiss = swiss;
    }

    public CertificateType getType() {
        return type;
    }

    public void setType(final CertificateType type) {
        this.type = type;
    }
}
