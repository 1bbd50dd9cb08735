/*
 * Debug print primitive: takes exactly one argument, logs its toString at FINEST, and returns the
 * argument unchanged.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

public class prin1 extends LispProcedure {
	
	public prin1()
	{
		minP=1;
		maxP=1;
	}
	
	public Expression eval(EvalSpace evaluator, List list) throws Exception{	
		//return a precise rep of the last item in the list.
		Expression expr=list.getLast();
		// The isLoggable guard skips the logging call entirely when finest logging is off.
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util.SimpleLisp.primitives","prin1","eval",41,0,expr.toString());
		return expr;
	}
}
