/*
 * Subtraction on Lisp numbers: evalNumber returns first minus second, and specialSingle returns
 * the negation of a single number.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CumalativeNumericProc;
import com.pelrara.sync.util.SimpleLisp.LispNumber;

public class sub extends CumalativeNumericProc {

    public LispNumber evalNumber(LispNumber first, LispNumber second) throws Exception {
        return first.sub(second);
    }

    public LispNumber specialSingle(LispNumber first) {
        return first.minus();
    }

}
