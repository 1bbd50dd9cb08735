package com.pelrara.sync.util.SimpleLisp;

import java.util.Iterator;

/**
 * This class is a performancec enhancement over LispProcedure. It encapsulates
 * the all too common case of testing a provided value and returning T (true)
 * if that value tests true. Other possible values are accepted but will result
 * in an FALSE return (NIL). All Predicate's only accept one parameter.
 * */
public abstract class Predicate extends LispProcedure {

	/**
	 * Every predicate takes exactly one argument, so an argument count check elsewhere can rely on
	 * the call list holding the name plus one item.
	 */
	public Predicate() {
		minP = 1;
		maxP = 1;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sync.util.SimpleLisp.LispProcedure#eval(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.List)
	 */
	@Override
	public Expression eval(EvalSpace space, List list) throws Exception {
		Iterator<?> e = list.getIterator();
		// skip procedure name
		e.next();
		// Any true test maps to the symbol T and any false one to NIL, so callers only ever see
		// those two values.
		if (test(space, (Expression) e.next()))
			return Symbol.T;
		return List.NIL;
	}

	/**
	 * test, this is the equivalent of eval for Predicates.
	 * */
	public abstract boolean test(EvalSpace space, Expression item)
			throws Exception;

}
