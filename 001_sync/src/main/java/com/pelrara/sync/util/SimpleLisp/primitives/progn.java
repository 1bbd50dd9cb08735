/*
 * PROGN form: evaluates each body expression in order and returns the last value; the static seval
 * allows calls without an instance.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class progn extends MacroPrimitive {

	public Expression eval(EvalSpace evaluator, List list) throws Exception{
		return seval(evaluator,list);
	}

	public static Expression seval(EvalSpace evaluator, List list) throws Exception{
		Iterator<Object> li=list.getIterator();
		
		li.next();
		// With an empty body, the result stays NIL.
		Expression returnValue=List.NIL;
		while (li.hasNext()) {
			returnValue=((Expression)li.next()).eval(evaluator);
		}
		return returnValue;
	}
}
