/*
 * PROG1 form: evaluates its body expressions in order and returns the value of the first one; the
 * rest run only for their side effects.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class prog1 extends MacroPrimitive {

	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		Iterator<Object> li=list.getIterator();
		Expression returnValue;
	
		li.next();
		// The first value is captured before the later forms run, so their changes do not alter
		// it.
		returnValue=((Expression)li.next()).eval(evaluator);
		
		while (li.hasNext())
			((Expression)li.next()).eval(evaluator);
		return returnValue;
	}
}
