/*
 * Pairs an input stream with a mandant string and a file name, all fixed by the constructor and
 * only read afterwards. Nothing here reads or closes the stream.
 */
package ch.admin.suis.client.core.service.to;

import java.io.InputStream;

public class StreamRequest {

	private InputStream stream;
	private String mandant;
	private String fileName;

	public StreamRequest(InputStream stream, String mandant, String fileName) {
		this.stream = stream;
		this.mandant = mandant;
		this.fileName = fileName;
	}

	public InputStream getStream() {
		return stream;
	}

	public String getMandant() {
		return mandant;
	}

	public String getFileName() {
		return fileName;
	}
}
