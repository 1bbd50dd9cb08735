/*
 * Logical NOT: takes exactly one argument and returns T when it is NIL, otherwise NIL.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.Symbol;

public class not extends LispProcedure {
	
	public not()
	{
		minP=1;
		maxP=1;
	}
	
	public Expression eval(EvalSpace evaluator, List list) throws Exception{
		// getLast reads the single argument, because the list still holds the operator at its
		// head.
		Expression expr=list.getLast();
	    if (expr.isNil())
	        return Symbol.T;
	    else return List.NIL;
	}
}
