/*
 * Power primitive: the first number's expt method is called with the second number as its
 * argument.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BinaryNumericProc;
import com.pelrara.sync.util.SimpleLisp.LispNumber;

public class expt extends BinaryNumericProc{
    public LispNumber evalNumber(LispNumber first,LispNumber second)throws Exception{
        return first.expt(second);
    }
}
