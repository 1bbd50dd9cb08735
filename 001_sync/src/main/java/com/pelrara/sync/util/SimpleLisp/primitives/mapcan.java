package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class mapcan extends LispProcedure {

	public mapcan() {
		maxP=-1;
		minP=2;
	}

	/**
	 * Calls fn on the n-th element of every list at once and splices each result onto the output.
	 */
	public Expression eval (EvalSpace evaluator, List list) throws Exception {

		Iterator<Object> e=list.getIterator();

		// The first element is the operator itself.
		e.next();						//Discard the symbol
		Expression fn=(Expression)e.next();		//Get the function
		List lists=new List();			//This is the lists to be matched

		Expression tempExpr;

		while (e.hasNext()) {
			tempExpr=(Expression)e.next();
			if (tempExpr.getType()!=LISP_LIST)
				throw new LispException("Attempting to mapcar to a non-list");
			lists.add(tempExpr);
		}

		List call;								//We will need to construct the call
		//to the function several times;
		List returnList=new List();
		Expression param;						//Holding a pointer to parameters of the call
		Expression ret;							//This is pointers to stuff returned

		int index=0;							//This is the index into the list

		// Stops as soon as any list runs out, so the shortest list sets the number of calls; with
		// an empty list fn is never called.
		while (true) {
			e=lists.getIterator();				// Get a whole set of new iterators at this index

			call=new List();
			call.add(fn);						// And for each of the list we have to
			while (e.hasNext()) {
				param=((List)e.next()).getNth(index);
				if (param==null) {				// Drop to this if we have run out of list items
					return returnList;
				}
				// Each element is wrapped in (quote x) so that evaluating the call passes it
				// through unevaluated.
				List paramWrapper=new List();	//Then we have to wrap a quote around the parameters
				paramWrapper.add(evaluator.getProcedure("quote"));
				paramWrapper.add(param);
				call.add(paramWrapper);			// We only add valid lists items
			}
			
			ret=call.eval(evaluator);
			// Every call must return a list, since its elements are spliced in rather than added
			// as one item.
			if (ret.getType()!=LISP_LIST)
				throw new LispException("An element returned to mapcan is not a list but = "+ ret);
			
			List l=(List)ret;
			//Loop to nconc
			{
				// Note where the spliced part starts before appending, so the returned list can be
				// set to share the combined list from that offset.
				int loc=returnList.trueSize();
				returnList.addAll(l);
				l.set(returnList,loc);
			}
			index++;							// Increment for the next set
		}
	}
}
