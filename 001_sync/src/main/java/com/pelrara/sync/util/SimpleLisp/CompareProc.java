/*
 * Base for two-argument comparison procedures whose subclasses supply the actual test in two
 * forms. eval takes the two arguments after the procedure name. When both are Constants it uses
 * the Constant overload; otherwise it compares their toString forms. The boolean is returned as
 * Symbol.T or List.NIL.
 */
package com.pelrara.sync.util.SimpleLisp;

import java.util.Iterator;

public abstract class CompareProc extends LispProcedure
{
    public CompareProc()
    {
        super();
        maxP = 2;
        minP = 2;
    }

    //--------------------------------------------
    // Instance Methods
    //--------------------------------------------

    public abstract boolean compare(String first, String second);


    /**
     * Used only when both arguments are Constants, so numbers and characters compare by value
     * rather than by printed text.
     */
    public abstract boolean compare(Constant first, Constant second);


    public Expression eval(EvalSpace space, List list) throws Exception
    {
        Iterator<Object> e = list.getIterator();
        // The first element is the procedure's own name and is skipped.
        e.next();
        Expression first = (Expression) e.next();
        Expression second = (Expression) e.next();

        boolean result;
        if ((first instanceof Constant) && (second instanceof Constant))
        {
            result = compare((Constant) first, (Constant) second);
        }
        else
        {
            // If either argument is not a Constant, both are compared by their printed text, for
            // example a list against a number.
            result = compare(first.toString(), second.toString());
        }

        if (result)
            return Symbol.T;
        return List.NIL;
    }
}
