package com.pelrara.sync.util.SimpleLisp;

/**
 LispException is a generic Exception error class.
 It should be thrown by any exception that is a result
 of the LISP expression being evaluated, but not arising
 out of some other problem (java error, coding of classes incorrectly,
 etc

 @see LispParser
 @see EvalSpace
*/
public class LispException extends Exception implements LispExceptionMarker {
	/**
	 * The fixed serial id keeps serialized forms stable while fields stay the same.
	 */
	private static final long serialVersionUID = -6525905006530196567L;
	public LispException(String message) {
		super(message);
	}
}
