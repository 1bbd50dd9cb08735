package com.pelrara.sync.admin;

/**
 * This is a TST Initialization Exception. The addinErrorDescription is a parameter (intended to be) used for fmtAddinErrDescription()
 * 
 * Intended to be thrown in the event of TST initialization errors. Allows the catcher to specify the error details ...
 */
public class NTSInitException extends Exception {
		
	/**
	 * Serialized form id; keep it stable so serialized instances can still be read.
	 */
	private static final long serialVersionUID = -2753012915861001972L;

	// no constructor with just a formatted string, since if there are parameters to the format, the string may be parsed ...
	
	public NTSInitException() {
		super();
	}


	public NTSInitException(String addinErrorDescription) {
		super(addinErrorDescription);
	}


	/**
	 * Keeps the underlying failure as the cause, so it can be logged with the description.
	 */
	public NTSInitException(String addinErrorDescription, Throwable cause) {
		super(addinErrorDescription, cause);
	}

}
