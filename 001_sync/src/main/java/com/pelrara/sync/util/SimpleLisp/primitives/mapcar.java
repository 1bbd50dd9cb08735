package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class mapcar extends LispProcedure {

	public mapcar() {
		maxP=-1;
		minP=2;
	}

	/**
	 * Calls fn on the n-th element of every list and collects the results in order.
	 */
	public Expression eval (EvalSpace evaluator, List list) throws Exception {

		Iterator<Object> e=list.getIterator();

		e.next(); 						//Discard the symbol
		Expression fn=(Expression)e.next();		//Get the function
		List lists=new List(); 			//This is the lists to be matched

		Expression tempExpr;

		while (e.hasNext()) {
			tempExpr=(Expression)e.next();
			if (tempExpr.getType()!=LISP_LIST)
				throw new LispException("Attempting to mapcar to a non-list");
			lists.add(tempExpr);
		}

		List call;					//We will need to construct the call
		//to the function several times;
		List returnList=new List();
		Expression param;					//Holding a pointer to parameters of the call

		int index=0;
		// Stops at the shortest list; e.g. lists of lengths 3 and 2 give two calls and two
		// results.
		while (true) {
			e=lists.getIterator();			// Get a whole set of new iterators at this index

			call=new List();
			call.add(fn);					// And for each of the list we have to
			while (e.hasNext()) {
				param=((List)e.next()).getNth(index);
				if (param==null) {			// Drop to this if we have run out of list items
					return returnList;
				}
				// Then we have to wrap a quote around the parameters
				List paramWrapper=new List();		
				paramWrapper.add(evaluator.getProcedure("quote"));
				paramWrapper.add(param);
				call.add(paramWrapper);		// We only add valid lists items
			}
			returnList.add(call.eval(evaluator));
			index++;
		}
	}
}
