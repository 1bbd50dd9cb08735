/*
 * Unchecked division error, so callers need not declare it. It carries the Lisp exception marker,
 * and every message begins with "Divide by zero".
 */
package com.pelrara.sync.util.SimpleLisp;

public class DivideByZeroException extends ArithmeticException implements
        LispExceptionMarker
{
    private static final long serialVersionUID = 4980695011730491111L;

    public DivideByZeroException(String msg)
    {
        super("Divide by zero : " + msg);
    }

    public DivideByZeroException()
    {
        super("Divide by zero");
    }

}
