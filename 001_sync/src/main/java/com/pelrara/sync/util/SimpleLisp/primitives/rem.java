/*
 * Remainder primitive: a binary numeric operation that delegates to LispNumber.rem on its two
 * arguments.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BinaryNumericProc;
import com.pelrara.sync.util.SimpleLisp.LispNumber;

public class rem extends BinaryNumericProc {
	
	public LispNumber evalNumber(LispNumber a, LispNumber b) throws Exception {
		return a.rem(b);
	}	
}
