package com.pelrara.sync.util.SimpleLisp;

/**
 LispNotBoundException is thrown when a variable
 is referenced that has no value bound to it.

 @see LispParser
 @see EvalSpace
*/
public class LispNotBoundException extends LispException {
	private static final long serialVersionUID = 6140948612205890719L;

	public LispNotBoundException(String name, String location) {
		// The message names the variable and the place that found it unbound.
		super("Error: The variable " + name + " is unbound."
								+ "\nError signaled by " + location);
	}
}
