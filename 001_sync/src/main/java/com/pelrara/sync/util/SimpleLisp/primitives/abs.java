/*
 * Returns the absolute value of one numeric argument; the inherited eval throws on non-numbers.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.UnaryNumericProc;

/**
 * absolute value procedure.
 * */
public class abs extends UnaryNumericProc {
	
	
	public LispNumber evalNumber(LispNumber first) throws Exception {
		// The result's numeric kind comes from LispNumber.abs.
		return first.abs();
	}

}
