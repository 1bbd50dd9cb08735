/*
 * Predicate that is true when the number is strictly below a BaseNumber zero, compared through lt;
 * zero itself gives false.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.PredicateNumeric;

public class minusp extends PredicateNumeric {
	
	public boolean test(LispNumber a) {
		return a.lt(new BaseNumber(0));
	}
}
