package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispReturnException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

/**
 * This is an intentional break out of a LOOP, DO and other similar looping
 * contructs. A MacroPrimitive since is doesn't evaluate its parameters until
 * it has too.
 * */
public class RETURN extends MacroPrimitive {

	/**
	 * Constructs  a return primitive.
	 */
	public RETURN() {
		minP = 0;
		maxP = 1;
	}

	
	public Expression eval(EvalSpace space, List list) throws Exception {
		Expression retval;
		
		// With a value form the result is passed in the exception; without one the no-argument
		// exception is thrown.
		if( list.size() > 1 ) {
			retval = progn.seval(space, list);
			throw new LispReturnException(retval);
		}
		throw new LispReturnException();
	}  
}
