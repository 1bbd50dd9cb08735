package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

/**
 * This class is implements the IF procedure and it's semantics.
 * */
public class IF extends MacroPrimitive {
	/**
	 * Constructs an IF MaroPrimitive.
	 */
	public IF() {
		maxP = 3;
		minP = 2;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sync.util.SimpleLisp.MacroPrimitive#eval(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.List)
	 */
	public Expression eval(EvalSpace space, List list) throws Exception {
		Iterator<?> e = list.getIterator();
		Expression ex = List.NIL;
		
		// skip the IF token.
		e.next();
		
		// Test and then-branch are required; a missing else defaults to NIL, so a false test
		// without one yields NIL.
		Expression test = (Expression) e.next(), 
			ifcond = (Expression) e.next(), 
			elsecond = List.NIL;
		
		if( e.hasNext() )
			elsecond = (Expression) e.next();

		// Only one branch is evaluated, which is why IF is a macro primitive.
		if( test.eval(space).isNil())
			ex = elsecond.eval(space);
		else 
			ex = ifcond.eval(space);
		return ex;
	}
}
