package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

/**
 * The implementation of the EVAL procedure. Each parameter is evaluated in
 * the given evaluation environment, in order, and the value of the last one
 * is returned.
 * */
public class EVAL extends LispProcedure {

	public Expression eval(EvalSpace space, List list) throws Exception {
		Iterator<?> e = list.getIterator();
		Expression ex, ret = List.NIL;

		// Skips the procedure name; with no arguments NIL is returned.
		e.next();
		while (e.hasNext()) {
			ex = (Expression) e.next();
			// The arguments arrive as values and are evaluated once more, so (EVAL x) evaluates
			// what x holds.
			ret = ex.eval(space);
		}
		return ret;
	}
}
