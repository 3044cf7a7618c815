/*
 * Pairs a file with the mandant chosen for it; both are fixed at construction, as there are no
 * setters.
 */
package ch.admin.suis.client.core.service.to;

import java.io.File;

public class FileRequest {
    private File file;
    private String mandant;

    public FileRequest(final File file, final String mandant) {
	this.file = file;
	this.mandant = mandant;
    }

    public File getFile() {
	return file;
    }

    public String getMandant() {
	return mandant;
    }

}
