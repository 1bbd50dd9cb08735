/*
 * REMOVE-DUPLICATES: returns a new list that keeps the first occurrence of each element, treating
 * elements as equal when their printed forms match ignoring case.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.HashMap;
import java.util.Iterator;

public class removeDuplicates extends LispProcedure {

	public removeDuplicates() {
		minP=1;
		maxP=1;
	}

	public Expression eval (EvalSpace evaluator, List list) throws Exception {

		// Index 1 is the only argument, because index 0 holds the operator.
		Expression item=list.getNth(1);

		if (item.getType()!=LISP_LIST)
			throw new LispException("Attempting to REMOVE-DUPLICATES from a non-list");

		List returnList=new List();
		Iterator<Object> li=((List)item).getIterator();	
		HashMap<String,Expression> m=new HashMap<String,Expression>();
		String key;

		while (li.hasNext()) {
			item=(Expression)li.next();
			// Upper-cased keys make a and A duplicates, so (a b A c) becomes (a b c).
			key=item.toString().toUpperCase();

			// The first occurrence wins, and the original order is kept.
			if (m.get(key)==null) {				
				returnList.add(item);			 //Append to the list if not found
				m.put(key,item);
			}
		}
		return returnList;
	}
}
