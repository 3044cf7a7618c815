/*
 * Bundles the inputs of one request: a chosen PDF file with its root PdfEntry, a language and an
 * optional user name and organisation. Every field stays mutable through setters.
 */
package ch.admin.suis.client.core.service.to;

import java.io.File;

public class UserRequest {
	private File chosenFile;
	private String userName;
	private String userOrg;
	private String language;
	private PdfEntry rootNode;

	/**
	 * Leaves userName and userOrg null. The no-argument constructor below leaves every field null
	 * for the setters to fill.
	 */
	public UserRequest(PdfEntry root, File pdfFile, String language) {
		rootNode = root;
		chosenFile = pdfFile;
		this.language = language;
	}

	public UserRequest() {
	}

	public File getChosenFile() {
		return chosenFile;
	}

	public void setChosenFile(File chosenFile) {
		this.chosenFile = chosenFile;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserOrg() {
		return userOrg;
	}

	public void setUserOrg(String userOrg) {
		this.userOrg = userOrg;
	}

	public PdfEntry getRootNode() {
		return rootNode;
	}

	public void setRootNode(PdfEntry rootNode) {
		this.rootNode = rootNode;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}
}
