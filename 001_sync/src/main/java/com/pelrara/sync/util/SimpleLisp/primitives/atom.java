package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.Predicate;

/**
 * The ATOM predicate: true for anything that is not a list, and for the
 * empty list.
 * */
public class atom extends Predicate {

	/* (non-Javadoc)
	 * @see com.pelrara.sync.util.SimpleLisp.Predicate#test(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.Expression)
	 */
	public boolean test(EvalSpace s, Expression item) throws Exception {
		int t=item.getType();
		// The empty list counts as an atom; a non-empty list does not.
		return t!=20 || (t == 20 && item.isNil()); 
	}
}
