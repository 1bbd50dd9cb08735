/*
 * Type predicate that is true exactly when the argument is a LispNumber instance; strings, symbols
 * and lists give false.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.Predicate;

public class numberp extends Predicate {
	
	public boolean test(EvalSpace evaluator, Expression a) throws Exception{
		return a instanceof LispNumber;
	}
}
