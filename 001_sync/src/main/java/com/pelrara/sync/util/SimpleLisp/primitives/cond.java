package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

/**
 * This implements a standard procedure of LISP, which is the conditional
 * COND. This is a macro since it doesn't evaluate it's first parameter 
 * right away.
 * ?Current issues: might hurt performance since it ques through a 
 *  large iterator (the whole list). Alternative was to build up a 
 *  new type of list that didn't hold the lead paren and override 
 *  that objects eval with something like this, but still would have
 *  to que through the list.
 * Needs more pleasant way of executing all parameters in list past 
 * condition like progn.
 * */
public class cond extends MacroPrimitive {

	
	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		Iterator<?> e = list.getIterator();
		Expression ex = List.NIL;
		boolean keeplooking = true;
		// dump the parameters identifier COND.
		e.next();
		while( keeplooking && e.hasNext() ) {
			ex = (Expression)e.next();
			// A clause list runs its forms only when its first form is non-nil; a bare non-list
			// form ends the search and its value is returned.
			if( ex.getType() == LISP_LIST ) {
				Iterator <?> e1 = ((List)ex).getIterator();
				// An empty clause is skipped rather than treated as false with a value.
				if( e1.hasNext() ) {
					// Note: first parameter evaluation
					ex = ((Expression)e1.next()).eval(evaluator);
					if( !ex.isNil() ) {
						keeplooking = false;
						// while there are forms in this CDR
						while( e1.hasNext() ) {
							// go on and eval them in order, regardless of purposes.
							ex = ((Expression)e1.next()).eval(evaluator);
						} // end while cdr
					}
				}
			} else {
				// we just came up against something which we assume eval should 
				// just be run on it.
				ex = ex.eval(evaluator);
				keeplooking = false;
			} // end else not list
		} // end while looping
		// If no clause matches, the value of the last test tried is returned, which is NIL.
		return ex;
	}
}
