/*
 * Parallel assignment: every value form is evaluated first, and only then is each symbol assigned,
 * so no assignment affects another value.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class psetq extends MacroPrimitive {

	public psetq() {
		minP=2;
		maxP=-1;
	}
	
	public boolean checkParameters(List list) {
		// The total size must be odd, meaning the head plus symbol-value pairs; (psetq a 1 b) has
		// size 4 and is rejected.
		return super.checkParameters(list) && ((list.size()&1)!=0);
	}
	
	/*
	 * If any of the targets are invalid, no assignment will be done 
	 */
	
	public Expression eval(EvalSpace evaluator, List list)
			throws Exception {
		Iterator<Object> e=list.getIterator();
		// paramNum counts pairs: size 5 gives (5-1)/2 = 2.
		int paramNum=(list.size()-1)/2;
		Object[][] targets=new Object[paramNum][2];
		Expression expr;
		
		//Read in the all the parameters
		if (e.hasNext()) e.next(); //Skip the named symbol
		
		for (int i=0;i<paramNum;i++) {
			expr=(Expression)e.next();
			if (expr.getType()!=LISP_SYMBOL)
				throw new LispException("Attempting to operate on a non symbol");
			targets[i][0]=expr;
			// Values are evaluated but not yet stored, which is why (psetq a b b a) swaps a and b.
			targets[i][1]=((Expression)e.next()).eval(evaluator);
		}
		
		for (int i=0;i<paramNum;i++) 
			evaluator.set((Expression)targets[i][0],(Expression)targets[i][1]);
		
		return List.NIL;
	}
}
