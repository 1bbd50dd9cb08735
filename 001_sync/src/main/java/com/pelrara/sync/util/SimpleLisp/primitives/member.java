/*
 * MEMBER search. The second argument is evaluated. For a list, the result is the tail starting at
 * the first element whose printed form matches the evaluated first argument, ignoring case, or an
 * empty list if nothing matches. For a string, the result is the substring from the first
 * occurrence of the unevaluated first argument's text. The logic lives in the static seval, so it
 * can be called without an instance.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispString;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class member extends MacroPrimitive {

	public member() {
		super();
		minP=2;
		maxP=2;
	}

	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		return seval(evaluator,list);
	}

	public static Expression seval(EvalSpace evaluator, List list) throws Exception{
		Iterator<Object> e=list.getIterator();
		List returnValue=new List();

		e.next();

		Expression checkFor=(Expression)e.next();
		// Only the place to search is evaluated here; checkFor is evaluated again at each
		// comparison inside the loop.
		Expression whereToLook=((Expression)e.next()).eval(evaluator);

		if (whereToLook.getType()==LISP_LIST) {
			e=((List)whereToLook).getIterator();
			int index=0;
			while (e.hasNext()) {
				// Matching compares toString values ignoring case, so searching for a in (x A)
				// matches A at index 1.
				if (checkFor.eval(evaluator).toString().equalsIgnoreCase(((Expression)e.next()).toString())) {
					// returnValue takes whereToLook with the match index as its start, giving the
					// tail from the match onward.
					returnValue.set((List)whereToLook,index);
					return returnValue;
				}
				index++;
			}
			return returnValue;
		} else 
			if (whereToLook.getType()==LISP_STRING) {
				String str=whereToLook.toString();
				// Unlike the list case, checkFor is not evaluated here; searching hello for ll
				// returns llo.
				int loc=str.indexOf(checkFor.toString());
				if (loc>=0) {
					return new LispString(str.substring(loc));
				} else {
					return returnValue;
				}
			}
			else throw new LispException("Attempting to m to a non-list");
	}
}
