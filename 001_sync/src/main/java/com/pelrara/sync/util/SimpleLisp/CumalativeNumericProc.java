/*
 * Folds a procedure's numeric arguments from left to right through evalNumber, so for arguments 1,
 * 2 and 3 the result is evalNumber(evalNumber(1, 2), 3). A single argument is passed to
 * specialSingle instead. Any argument that is not a LispNumber throws LispException.
 */
package com.pelrara.sync.util.SimpleLisp;

import java.util.Iterator;

public abstract class CumalativeNumericProc extends LispProcedure
{
    //-----------------------------------
    // Instance Methods
    //-----------------------------------

    public abstract LispNumber evalNumber(LispNumber first, LispNumber second)
                    throws Exception;

    public Expression eval(EvalSpace space, List list) throws Exception
    {
        Iterator<Object> e = list.getIterator();
        e.next();

        Expression ex1 = null;
        Expression ex2 = null;

        ex1 = (Expression) e.next();

        // The first argument is checked on its own because it seeds the fold and may be the only
        // argument.
        if (!(ex1 instanceof LispNumber))
        {
            throw new LispException("Attempting to operate on a non numberic");
        }

        if (e.hasNext())
        {
            while (e.hasNext())
            {
                ex2 = (Expression) e.next();
                if (!(ex2 instanceof LispNumber))
                {
                    throw new LispException(
                                    "Attempting to operate on a non numeric");
                }
                ex1 = evalNumber((LispNumber) ex1, (LispNumber) ex2);
            }
        }
        else
        {
            // With one argument no pairing is possible, so subclasses can override specialSingle
            // to define the result.
            ex1 = specialSingle((LispNumber) ex1);
        }
        return ex1;
    }

    /**
     * Result when only a single argument is given.
     */
    public LispNumber specialSingle(LispNumber first)
    {
        return first;
    }
}
