package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.Symbol;

import java.util.Iterator;

/**
 * Returns nil as soon as one of its parameters is nil, otherwise the last
 * parameter (T if there are none).
 * */
public class and extends LispProcedure {

	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		Iterator<?> e = list.getIterator();
		Expression ex = Symbol.T;
		
		// An empty AND returns T.
		e.next(); // get rid of the AND
		while( e.hasNext() && !ex.isNil() ) {
			// Stops at the first nil argument, but arguments were already evaluated, so none are
			// skipped.
			ex  = (Expression) e.next();
		}
		return ex;
	}
}
