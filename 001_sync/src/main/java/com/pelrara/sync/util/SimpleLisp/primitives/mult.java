/*
 * Multiplication primitive: evalNumber combines two numbers through LispNumber.mult for the
 * cumulative numeric base class.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CumalativeNumericProc;
import com.pelrara.sync.util.SimpleLisp.LispNumber;

public class mult extends CumalativeNumericProc {
	
	public LispNumber evalNumber(LispNumber a, LispNumber b) throws Exception{
		return a.mult(b);
	}
}
