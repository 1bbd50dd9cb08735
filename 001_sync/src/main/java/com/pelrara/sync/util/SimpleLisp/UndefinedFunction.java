package com.pelrara.sync.util.SimpleLisp;

/**
 * This class represents an error that is thrown when a Lisp/Scheme program
 * attempts to call an undefine or uninitailized function.
 * */
public class UndefinedFunction extends LispException {
	private static final long serialVersionUID = 991380911391160198L;

	/**
	 * This constructor takes the name of the function that was undefined and a
	 * location where the error occurred.
	 * 
	 * @param name
	 *        of function
	 * @param location
	 *        in source file
	 */
	public UndefinedFunction(String name, String location) {
		// The message spans two lines: the function name first, then where the error was
		// signalled.
		super("Error: The function " + name + " is undefined.\n"
				+ "Error signaled by " + location);
	}
}
