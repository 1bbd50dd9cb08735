package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.Predicate;

public class NULL extends Predicate {

	/**
	 * @param env
	 * 			eval environment
	 * @param l
	 * 			list  this procedure should operate on
	 * */
	public boolean test(EvalSpace env, Expression l) throws Exception {
		// True only for NIL; any other value, including atoms, tests false.
		return l.isNil();
	}
}
