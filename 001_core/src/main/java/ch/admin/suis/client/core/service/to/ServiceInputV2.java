/*
 * Request body for the validation service, filled by RestServiceClientUtil.createServiceInput from
 * report options, user identity and the files to validate. @XmlRootElement lets JAXB marshal it as
 * a root element, using the default constructor and the getter and setter pairs.
 */
package ch.admin.suis.client.core.service.to;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceInputV2 {

    private String language;
    /**
     * Whether the service should produce a PDF report, named by pdfOutputFileName and in the given
     * language.
     */
    private boolean pdfReport;
    /**
     * Whether files without signatures are also processed, as passed to createServiceInput.
     */
    private boolean processUnsignedFiles;
    private String pdfOutputFileName;

    private String userName;
    private String userOrganisation;

    /**
     * Stored as passed; the setter keeps the caller's list reference and null stays null.
     */
    private List<ValidatableFile> validatableFiles;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public boolean isPdfReport() {
        return pdfReport;
    }

    public void setPdfReport(final boolean pdfReport) {
        this.pdfReport = pdfReport;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getUserOrganisation() {
        return userOrganisation;
    }

    public void setUserOrganisation(final String userOrganisation) {
        this.userOrganisation = userOrganisation;
    }

    @Override
    public String toString() {
        // Omits pdfOutputFileName, processUnsignedFiles and validatableFiles.
        return "ServiceInput [language=" + language + ", pdfReport=" + pdfReport + ", userName=" + userName
                + ", userOrganisation=" + userOrganisation + "]";
    }

    public void setPdfOutputFileName(final String pdfOutputFileName) {
        this.pdfOutputFileName = pdfOutputFileName;
    }

    public String getPdfOutputFileName() {
        return pdfOutputFileName;
    }

    public List<ValidatableFile> getValidatableFiles() {
        return validatableFiles;
    }

    public void setValidatableFiles(final List<ValidatableFile> validatableFiles) {
        this.validatableFiles = validatableFiles;
    }

    public boolean isProcessUnsignedFiles() {
        return processUnsignedFiles;
    }

    public void setProcessUnsignedFiles(final boolean processUnsignedFiles) {
        this.processUnsignedFiles = processUnsignedFiles;
    }
}
