/*
 * Square root primitive for one numeric argument, delegated to the number's own sqrt method.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.UnaryNumericProc;

public class sqrt extends UnaryNumericProc {

    public LispNumber evalNumber(LispNumber first) throws Exception {
        return first.sqrt();
    }

}
