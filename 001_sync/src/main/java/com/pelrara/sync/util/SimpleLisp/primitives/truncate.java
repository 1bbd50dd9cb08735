/*
 * Two-argument numeric primitive that delegates to the first number's truncate method, passing the
 * second number as its argument.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BinaryNumericProc;
import com.pelrara.sync.util.SimpleLisp.LispNumber;

public class truncate extends BinaryNumericProc {

    public LispNumber evalNumber(LispNumber first, LispNumber second)
        throws Exception {
        return first.truncate(second);
    }

}
