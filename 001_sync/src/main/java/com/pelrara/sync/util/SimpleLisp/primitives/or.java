/*
 * Logical OR over the supplied arguments: returns the first non-NIL argument, or NIL when there
 * are no arguments or all of them are NIL.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class or extends LispProcedure {
	
	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		Iterator<Object> e=list.getIterator();
	
		Expression result=List.NIL;
		e.next();
		// The loop stops once result is non-NIL, so later arguments are never read.
		while (e.hasNext() && result.isNil())
			result=(Expression)e.next();
	
		return result;
	}
}
