/*
 * Abstract base for document-store records: holds the form name and GUID set once by the
 * constructor, plus a line separator that subclasses use.
 */
package com.pelrara.sync.dca.config;

public abstract class DBEntry {
	/**
	 * line separator
	 */
	static final String crlf =System.getProperty("line.separator");
	private final String documentGUID;
	private final String formName;
	
	public DBEntry(String form, String guid) {
		formName = form;
		documentGUID = guid;
	}
	
	public String getDocumentGUID() {
		return documentGUID;
	}
	
	public String getDocumentForm() {
		return formName;
	}

}
