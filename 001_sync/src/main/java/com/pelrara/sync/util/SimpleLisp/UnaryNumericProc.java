package com.pelrara.sync.util.SimpleLisp;

import java.util.Iterator;

/**
 * This class represents a unary numeric procedure. It is intended as a helper
 * class to handle numerical overhead associated with other types.
 * */
public abstract class UnaryNumericProc extends LispProcedure {
	/**Constructs a unary numeric procedure.*/
	public UnaryNumericProc() {
		minP = 1;
		maxP = 1;
	}

	/**
	 * This method sets up the parameters for evaluation and calls another
	 * evalNumber(). It is what should be exposed to the outside world. The
	 * parameter "list" provided is the list this procedure should operate on.
	 *
	 * @param  space  The evaluation environment.
	 * @param  list  List to operate on.
	 * @return    The result of runing this procedure with the list passed.
	 */
	public Expression eval(EvalSpace space, List list) throws Exception {
		Iterator<?> e = list.getIterator();
		// get rid of the procedure name.
		e.next();
		Expression ex = (Expression) e.next();
		// Numbers are checked by class rather than type code; anything else raises an error that
		// shows the value.
		if (ex instanceof LispNumber)
			return evalNumber((LispNumber) ex);
		throw new LispException(
				"Attempting to perform numeric operation on non-numeric: "
						+ ex);
	}

	/**
	 * This method is the one you want to override for a custom implementation
	 * of a particular unary numeric operation. The implementation point is done
	 * this way to limit exposure of the package, and for easy of use for the
	 * programmer.
	 *
	 * @param  first  The LispNumber to operate on.
	 * @return the result of running this procedure with the list passed
	 */
	public abstract LispNumber evalNumber(LispNumber first) throws Exception;
}
