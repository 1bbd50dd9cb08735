/*
 * Package-private unchecked exception that optionally carries a message, so callers need not
 * declare it.
 */
package com.pelrara.sync.TSS.Util;

class ConflictResolutionParseException extends RuntimeException {
	private static final long serialVersionUID = 6042347086238528379L;

	/**
	 * Leaves the message null, so getMessage returns null.
	 */
	public ConflictResolutionParseException() {
		// This exists just for completeness
	}

	public ConflictResolutionParseException(String aMsg) {
		super(aMsg);
	}

}
