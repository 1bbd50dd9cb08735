/*
 * Destructive concatenation. The first argument list is itself extended with each later list's
 * elements and then returned. Each later list is then set to view the grown result from where its
 * own elements begin.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class nconc extends LispProcedure {
	
	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		Iterator<Object> e=list.getIterator();

		Expression expresso=null;
		e.next();
		
		expresso=(Expression) e.next();
		// The first argument must be a list; it becomes the result and is modified in place.
		if (expresso.getType()!=LISP_LIST) 
			throw new LispException("Attempting to append non-list item");
		List returnList=(List)expresso;
		
		List item;
		while (e.hasNext()) {
			expresso=(Expression) e.next();
			
			if (expresso.getType()==LISP_LIST)
				item=(List)expresso;
			else 
				throw new LispException("Attempting to append non-list item");
			
			{
				// loc is the result's size before appending, so each appended list views the
				// result from its own first element onward; with (1 2) and (3 4), loc is 2.
				int loc=returnList.trueSize();
				returnList.addAll(item);
				item.set(returnList,loc);
			}
		}
		return returnList;
	}
}
