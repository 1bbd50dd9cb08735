/*
 * Oddness predicate: only int and long numbers are tested, through BaseNumber.isOdd, and every
 * other numeric type is reported as not odd.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.PredicateNumeric;

public class oddp extends PredicateNumeric {
	
	public boolean test(LispNumber a) {
		int type=a.getType();
		// Only the integral number types can be odd
		if (type==LISP_INT || type==LISP_LONG)
			return ((BaseNumber)a).isOdd();
		return false;
	}
}
