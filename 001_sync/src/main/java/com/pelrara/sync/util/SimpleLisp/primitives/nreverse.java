/*
 * Reverses a list in place. The elements are gathered into a new linked list, which is installed
 * as the list's storage, and the same list object is returned.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.UnaryListProc;

import java.util.Iterator;
import java.util.LinkedList;

public class nreverse extends UnaryListProc {
	
	public Expression evalList(EvalSpace evaluator,List list) throws Exception {
		java.util.List<Object> reverse=new LinkedList<>();
		
		Iterator<Object> li=list.getIterator();
		while (li.hasNext())
			reverse.add(0,li.next());
		
		list.setElements(reverse);
		// The new storage holds only the elements that were visible, so it must be read from index
		// 0.
		list.setStart(0);
		
		return list;
	}
	
}
