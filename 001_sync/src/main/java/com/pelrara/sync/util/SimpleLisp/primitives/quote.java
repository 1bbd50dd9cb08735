/*
 * QUOTE form: takes exactly one argument and returns it as written, without evaluating it.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class quote extends MacroPrimitive {

	public quote() {
		minP=1;
		maxP=1;
	}

	public Expression eval(EvalSpace evaluator, List list)
			throws Exception {
		Iterator<Object> li=list.getIterator();
		
		// Skip the operator at the head; the next element is the literal.
		li.next();
		return (Expression)li.next();
	}
}
