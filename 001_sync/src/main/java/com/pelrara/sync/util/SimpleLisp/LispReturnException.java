/*
 * Carries a value out of a Lisp body; LispFunction and LispMacro catch it, pop their space and
 * return getReturnValue.
 */
package com.pelrara.sync.util.SimpleLisp;

/**
 LispReturnException is thrown to allow the return function creation.
*/
public class LispReturnException extends LispException {
	private static final long serialVersionUID = -6700667648176714297L;

	private Expression returnValue;
public LispReturnException() {
    super("Encountered return outside of a returnable block");
    returnValue = List.NIL;
}
    /**
     * Replaces the NIL default with retval.
     */
    public LispReturnException(Expression retval) {
    this();
    returnValue = retval;
}
  public Expression getReturnValue() {
    return returnValue;
}
}
