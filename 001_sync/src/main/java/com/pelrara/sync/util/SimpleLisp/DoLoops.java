/*
 * Macro primitive with at least two arguments and no upper limit, shown by maxP -1.
 */
package com.pelrara.sync.util.SimpleLisp;

public abstract class DoLoops extends MacroPrimitive
{
    //---------------------------------------------
    // Constructors
    //---------------------------------------------

    public DoLoops()
    {
        super();
        minP = 2;
        maxP = -1;
    }

}
