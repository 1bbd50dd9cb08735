package com.pelrara.sync.util.SimpleLisp;

import java.util.Iterator;

/**  This class represents a unary list procedure. It is intended as a helper
 * class to handle  overhead associated with handling lists. 
 */
public abstract class UnaryListProc extends LispProcedure {
	/**construct a unary list procedure.*/
	public UnaryListProc() {
		minP = 1;
		maxP = 1;
	}

	/**
	 * This method sets up the parameters for evaluation and calls another
	 * evalList(). It is what should be exposed to the outside world. The
	 * second element of "list" is the unary list this procedure should operate on.
	 * 
	 * @param space The environment in which to evaluation is being done.
	 * @param list The procedure call, whose parameter is the list to operate on. 
	 * @return the result of the evaluation of this procedure on the
	 * list
	 */
	public Expression eval(EvalSpace space, List list) throws Exception {
		Iterator<?> e = list.getIterator();
		// get rid of the procedure name.
		e.next();
		// The argument is used as given; this method does not evaluate it.
		Expression ex = (Expression) e.next();
		// Type code 20 marks a list; anything else is rejected before evalList sees it.
		if (ex.getType() != LISP_LIST)
			throw new LispException("Attempting to operate on a non list");
		return evalList(space, (List) ex);
	}

	/**
	 * This method is the one you want to override for a custom implementation
	 * of a particular unary list operation. The implementation point is done
	 * this way to limit exposure of the package, and for easy of use for the
	 * programmer. The parameter l is the single list parameter that the constructor
	 * requires. The Parameter e is the evaluation context.
	 * 
	 * @param e The evaluation environment.
	 * @param l The unary list this procedure should operate on. 
	 * @return the result of running this procedure with the list passed
	 */
	public abstract Expression evalList(EvalSpace e, List l) throws Exception;
}
