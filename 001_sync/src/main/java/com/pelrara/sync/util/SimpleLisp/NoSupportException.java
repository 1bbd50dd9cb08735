/*
 * Checked LispException for unsupported operations; a given message is appended after the fixed
 * prefix.
 */
package com.pelrara.sync.util.SimpleLisp;

public class NoSupportException extends LispException {
	private static final long serialVersionUID = 8911173934717502045L;

	public NoSupportException() {
		super("No support for this operation");
	}

	public NoSupportException(String message) {
		super("No support for this operation : " + message);
	}
}
