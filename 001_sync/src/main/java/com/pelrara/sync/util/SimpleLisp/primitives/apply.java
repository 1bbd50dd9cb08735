package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

/**
 * This implements the apply procedure. Similar to a simple cons, it creates a
 * list from a first and the second parameter, which must be a list, then evaluates
 * the newly constructed list, by expunging its lead parenthesis.
 * */
public class apply extends LispProcedure {
	
	/**
	 * Constructs an apply procedure.
	 */
	public apply() {
		minP = 2;
		maxP = 2;
	}

	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.util.SimpleLisp.LispProcedure#eval(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.List)
	 */
	public Expression eval(EvalSpace space, List list) throws Exception {
		// First use cons's static call to actually construct the list.
		List calclist = (List) cons.seval( list);
		return calclist.eval(space);
	}
}
