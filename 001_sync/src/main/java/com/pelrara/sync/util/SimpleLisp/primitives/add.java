package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CumalativeNumericProc;
import com.pelrara.sync.util.SimpleLisp.LispNumber;

/**
 * The simple addition procedure. Can take up to a list of numbers to 
 * add.
 * */
public class add extends CumalativeNumericProc {

	
	public LispNumber evalNumber(LispNumber first,LispNumber second) throws Exception{
		// Folding over the argument list is left to CumalativeNumericProc; this only adds one
		// pair.
		return first.add(second);
	}
}
