/*
 * REMOVE-IF-NOT: calls the function on each element of the list argument and returns a new list of
 * the elements for which it returned non-NIL, in their original order.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class removeIfNot extends LispProcedure {
	
	public removeIfNot() {
		maxP=2;
		minP=2;
	}

	public Expression eval (EvalSpace evaluator, List list) throws Exception {

		Iterator<Object> e=list.getIterator();
		
		e.next(); 						//Discard the symbol
		Expression fn=(Expression)e.next();		//Get the function
		Expression tempExpr=(Expression)e.next();

		// Only the second argument is checked; the function argument is used as given.
		if (tempExpr.getType()!=LISP_LIST)
			throw new LispException("Attempting to mapcar to a non-list");

		e=((List)tempExpr).getIterator();			
		List returnList=new List();
		
		List call;								//We will need to construct the call
		//to the function several times;

		while (e.hasNext()) {
			call=new List();
			call.add(fn);
			tempExpr=(Expression)e.next();
			// Unlike mapcar, the element is added to the call without a quote wrapper.
			call.add(tempExpr);
			// A non-NIL result keeps the element; with oddp over (1 2 3), the result is (1 3).
			if (!call.eval(evaluator).isNil()) {
				returnList.add(tempExpr);
			}
		}
		return returnList;
	}
}
