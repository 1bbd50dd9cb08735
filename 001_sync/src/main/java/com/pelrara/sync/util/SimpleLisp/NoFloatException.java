/*
 * Unchecked ArithmeticException for unsupported floating point; the optional message is appended
 * after a colon.
 */
package com.pelrara.sync.util.SimpleLisp;

public class NoFloatException extends ArithmeticException implements LispExceptionMarker {
	private static final long serialVersionUID = -7160047639251882593L;

	public NoFloatException(String message) {
		super("Floating point not supported : " + message);
	}
	public NoFloatException() {
		super("Floating point not supported");
	}
}
