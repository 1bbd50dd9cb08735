package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

/**
 * This class represents/implements the language's ADJOIN operation. This 
 * operation adds an atom or another list to the current list's head. But
 * unlike CONS if the item to be added is _already_ a member of the current 
 * list, it is not to be added.
 * */
public class adjoin extends MacroPrimitive {
	/**
	 * Constructs a 'adjoin' MacroPrimitive.
	 */
	public adjoin() {
		minP = 2;
		maxP = 2;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sync.util.SimpleLisp.MacroPrimitive#eval(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.List)
	 */
	public Expression eval(EvalSpace space, List list) throws Exception {
		return adjoin.seval(space, list);
	}

	/**
	 * This method implements the adjoin method.
	 * 
	 * @param evaluator
	 * @param list
	 * @return result
	 * @throws Exception
	 */
	public static Expression seval(EvalSpace evaluator, List list)
	throws Exception {
		Iterator<?> e = list.getIterator();
		Expression ex = null;
		Expression ex1 = null;
		
		// First parameter is the item, the second is the list.
		e.next();
		ex = (Expression) e.next();
		// The list argument is evaluated here; the item is evaluated only when actually added.
		ex1 = ((Expression) e.next()).eval(evaluator);
		
		// The second parameter has to be a list.
		if (ex1.getType() != LISP_LIST) {
			throw new LispException("Attempting to adjoin to a non-list");
		}
		
		// The membership test is handed the whole call list, so member sees the same item and list
		// forms.
		if (member.seval(evaluator, list).isNil()) { 
			// Copies the list before adding, so the caller's list is never changed.
			List l = new List((List) ex1);
			l.addFirst(ex.eval(evaluator));
			return l;
		} // else return the original list.
		// When already a member, the very same list object is returned, not a copy.
		return ex1;
	}
}
