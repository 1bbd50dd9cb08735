package com.pelrara.sync.util.SimpleLisp;

import java.util.Iterator;

/**
 * Base for numeric procedures that take exactly two arguments.
 */
public abstract class BinaryNumericProc extends LispProcedure
{
    public BinaryNumericProc()
    {
        super();

        minP = 2;
        maxP = 2;
    }

    //-----------------------------------
    // Instance Methods
    //-----------------------------------


    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.LispProcedure#eval(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.List)
     */
    public Expression eval(EvalSpace space, List list) throws Exception
    {
        // Element 0 of the call list is the procedure name. The arguments follow it and arrive
        // already evaluated.
        Iterator<Object> e = list.getIterator(); // Skip the name of the
                                        // function
        e.next();
        Expression ex1 = (Expression) e.next();
        Expression ex2 = (Expression) e.next();

        // If both expressions aren't numbers, then throw an exception
        
        if ((ex1.getType() < LISP_INT) || (ex2.getType() < LISP_INT))
        {
            throw new LispException("Attempting to perform numeric operation on non-numeric: " + ex1 + " or " + ex2);
        }
        
        return evalNumber((LispNumber) ex1, (LispNumber) ex2);
    }

    /**
     * @param left  The first number
     * @param right The second number
     * 
     * @return Returns the results of the computation on the 2 numbers
     */
    public abstract LispNumber evalNumber(LispNumber left, LispNumber right)
            throws Exception;
}
