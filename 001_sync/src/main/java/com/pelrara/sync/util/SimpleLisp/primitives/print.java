/*
 * Logs the single argument at FINEST, with a newline before it and a space after it, then returns
 * the argument unchanged.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

public class print extends LispProcedure {
	
	public print()
	{
		minP=1;
		maxP=1;
	}
	
	public Expression eval(EvalSpace evaluator, List list) throws Exception{	
		//return a precise rep of the last item in the list.
		Expression expr=list.getLast();
		// For 42 the logged text is a newline, then 42, then one trailing space.
		StringBuilder sout=new StringBuilder("\n");
		sout.append(expr.toString()).append(' ');
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util.SimpleLisp.primitives","print","eval",43,0,sout.toString());
		return expr;
	}
}
