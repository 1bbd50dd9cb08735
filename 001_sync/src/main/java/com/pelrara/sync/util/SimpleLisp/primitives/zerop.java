/*
 * Numeric predicate that is true when the number compares equal, through its eq method, to an
 * integer zero.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.PredicateNumeric;

public class zerop extends PredicateNumeric {

    public boolean test(LispNumber num) {
        return num.eq(new BaseNumber(0));
    }

}
