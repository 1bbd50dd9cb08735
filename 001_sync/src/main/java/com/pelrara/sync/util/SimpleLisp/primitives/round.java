/*
 * Rounding primitive for one numeric argument; the work is delegated to the number's own round
 * method.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.UnaryNumericProc;

public class round extends UnaryNumericProc {

    public LispNumber evalNumber(LispNumber first) throws Exception {
        return first.round();
    }

}
