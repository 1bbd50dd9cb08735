package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.Predicate;

/**
 * True if the symbol is bound to a value or a procedure, or if its name is
 * bound to another symbol that is itself bound.
 * */
public class boundp extends Predicate {
	
	public boolean test( EvalSpace space, Expression item) throws Exception{
		// Only symbols can be bound; anything else tests false.
		if( item.getType() != LISP_SYMBOL ) return false;
		if (space.get(item) == null && space.getProcedure(item.toString()) == null) {
			Expression e = space.get(item.toString());
			// Mirrors Symbol.eval's indirection: a name bound to another symbol counts if that
			// symbol has a value.
			return e != item && space.get(e) != null; 
		}
		return true;
	}
}
