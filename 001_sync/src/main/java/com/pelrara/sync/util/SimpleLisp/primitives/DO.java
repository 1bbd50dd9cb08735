package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.DoLoops;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispReturnException;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The implementation of the DO macro: (DO ((var init step) ...) (test
 * result-forms ...) body ...). Each variable is bound to its init value,
 * then the body runs and the variables are stepped until the test is true.
 * */

public class DO extends DoLoops {

	public Expression eval(EvalSpace space, List list) throws Exception {
		Expression ret = List.NIL;
		// With no variable list or no exit clause the loop never runs and NIL is returned.
		if (list.size() < 3)
			return ret;
		Expression ex = list.getNth(1);
		if (ex.getType() != LISP_LIST)
			throw new LispException("Second parameter of DO must be a list");
		List parameters = (List) ex;
		try { // try/catch block for the LispReturnException
			// A new scope holds the loop variables; every exit path below pops it exactly once.
			space.pushSpace();
			Iterator<?> params = parameters.getIterator();
			while (params.hasNext()) {
				ex = (Expression) params.next();
				if (ex.getType() != LISP_LIST)
					throw new LispException(
							"Variable initialization of DO must be a list");
				List param = (List) ex;
				ex = ((List) ex).getFirst();
				if (ex.getType() != LISP_SYMBOL)
					throw new LispException(
							"Initialization variable of DO must be a symbol");
				// All init forms are evaluated in the new scope in order, so a later init can see
				// an earlier variable.
				space.let(ex.toString(), param.getNth(1).eval(space));
			}
			List procedure = new List();
			// The list from the third element on: first the exit clause, then the body forms.
			procedure.set(list, 2);
			ex = procedure.getFirst();
			if (ex.getType() != LISP_LIST)
				throw new LispException("Exit test of DO must be a list");
			Iterator<?> proc = procedure.getIterator();
			while (ret.isNil()) {
				List test = (List) proc.next();
				// Only the test is evaluated first; if it is nil the body runs, then variables
				// step.
				ret = test.getFirst().eval(space);
				if (!ret.isNil()) { // Our test is true, run forms in cdr
					if (test.size() > 1)
						ret = progn.seval(space, test);
					break;
				}
				while (proc.hasNext())
					((Expression) proc.next()).eval(space);
				// The following snippet step the variables
				params = parameters.getIterator();
				ArrayList<Expression> steps = new ArrayList<Expression>();
				while (params.hasNext()) {
					List param = (List) params.next();
					// All step forms are evaluated before any variable is assigned; a variable
					// without a step form keeps its value.
					steps.add(param.size() > 2 ? param.getNth(2).eval(space) : null);
				}
				params = parameters.getIterator();
				for (Expression value : steps) {
					ex = ((List) params.next()).getFirst();
					if (value != null)
						space.let(ex.toString(), value);
				 // end while params
				
				}
				proc = procedure.getIterator();
			} 
		} catch (LispReturnException lr) {
			space.popSpace();
			return lr.getReturnValue();
		} catch (Exception exc) {
			space.popSpace();
			throw exc;
		}
		space.popSpace();
		return ret;
	}
}
