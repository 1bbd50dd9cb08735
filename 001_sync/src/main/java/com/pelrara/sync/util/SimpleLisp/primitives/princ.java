/*
 * Like prin1, but removes every vertical bar from the logged text; the returned expression itself
 * is not altered.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

public class princ extends LispProcedure {

	public princ()
	{
		minP=1;
		maxP=1;
	}
	
	public Expression eval(EvalSpace evaluator, List list) throws Exception{	
		//return the last item in the list, logging it without '|' characters.
		Expression expr=list.getLast();
		StringBuilder sout=new StringBuilder(expr.toString());
		int pos;
		// Each pass deletes the first remaining bar and searches again, so a|b|c is logged as abc.
		while ((pos=sout.toString().indexOf('\u007c'))>=0) {
			sout.deleteCharAt(pos);
		}
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.util.SimpleLisp.primitives","princ","eval",49,0,sout.toString());
		return expr;
	}
}
