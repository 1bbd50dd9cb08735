package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

/**
 * This class represents a CONS operation in lisp. It append its first
 * parameter to the list from its second parameter. The second parameter 
 * _must_ be a list. If it is not an exception  will be thrown.
 * */
public class cons extends LispProcedure {
	
	/**
	 * Constructs a static cons. This static cons method can
	 * be used by other procedures to construct list from its
	 * parameters instead of having to go through the process 
	 * of creating a special stub list.
	 */
	public cons() {
		minP = 2; 
		maxP = 2;
	}

	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		return cons.seval(list);
	}
	
	/**
	 * A static method that can create a list from a list of two elements.
	 * It is useful for other procedures to use to construct lists form
	 * the parameters they were passed without having first to deal 
	 * with passing those parameters to this procedure itself.
	 */
	public static Expression seval(List list) throws Exception {
		// First we make sure we're being called properly.
		Iterator<?> e = list.getIterator();
		e.next();
		
		// Arguments are used as passed; this method does not evaluate them, which apply depends
		// on.
		Expression ex = (Expression) e.next();
		Expression ex1 = (Expression)e.next(); 
		// The second parameter has to be a list.
		if( ex1.getType() != LISP_LIST)
			throw new LispException("Attempting to cons to a non-list");
		
		// The second argument is copied, so the caller's list is unchanged.
		List l = new List((List)ex1);
		l.addFirst(ex);
		return l;
	}
}
