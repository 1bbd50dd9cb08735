package com.pelrara.sync.util.SimpleLisp;

import java.util.Iterator;

/**
 This is a lisp function instance. It is instantiated
 in the runtime when a function is encountered. So
 the parameter count (number) and the function to
 evaluate the function are know inside this class.

@see CreatedProcedure
@see LispParser
@see EvalSpace
*/
public class LispFunction extends CreatedProcedure {

/**
 Create a new function instance.
 This instance know how many params and
 the code to evaluate the procedure.
*/
	public LispFunction(EvalSpace space, List list) throws Exception {
		super(space, list);
	}

/**
 Evaluate this procedure.
 This process consists of creating a new scope space,
 constraining the incoming variables to the parameters of the methods
 and the calling the perform() method to do the actual calculation.
*/
	public Expression eval(EvalSpace space, List list) throws Exception {
		// push the local space so we get the variables
		pushSpace(space);

		// Every path out of this block pops the scope pushed above, so the space stays balanced
		// even when an error is thrown.
		try {

			// setup the symbols
			setSymbolSpace(space, list);

			// perform the function
			Expression ex = perform(space, routine);

			// pop back
			popSpace(space);

			return ex;
		} catch (LispReturnException e) {
			// pop back
			popSpace(space);
			// A return from inside the body ends the call early with its value, not an error.
			return e.getReturnValue();
		} catch (Exception e) {
			popSpace(space);
			throw e;
		}
	}
	
/**
 Given the value of a parameter, if it returns null, return the default value.
*/
	public Expression getParameterValue (Iterator<Object> params, Expression defaultValue) {
		// A null argument in the list is replaced by the default, the same as a missing argument.
		Expression ret = defaultValue, param = null;
		if (params.hasNext())
			param = (Expression)params.next();
		if (param != null)
			ret = param;
		return ret;
	}

/**
 Given the list of incoming parameters <i>already calulated and reduced to values</i>,
 setup the symbols in this function's symbol table.
*/
	public void setSymbolSpace(EvalSpace space, List list) throws Exception {
		Iterator<Object> li = list.getIterator();
		int length = parameters.length;
		Expression value = null;

		// read past the first
		li.next();

		for (int i = 0; i < length; ++i) {
			Symbol param = parameters[i];
			Expression defaultval = paramlookp.get(param);

			// When the maximum is unbounded, the last parameter gathers all remaining arguments
			// into one list, or takes its default if none are left.
			if ((maxP < 0) && (i == length - 1)) {
				List l = new List();
				value = l;

				if (li.hasNext()) {
					// The rest of the list are symbols
					while (li.hasNext())
						l.add(getParameterValue(li, com.pelrara.sync.util.SimpleLisp.List.NIL));
				} else
					value = defaultval;
			} else if (li.hasNext())
				value = getParameterValue(li, defaultval);
			else
				value = defaultval;

			// fall back to the default when no value was given
			if (value == null)
				value = defaultval;
			// Bind in the scope pushed by eval, so parameters stay local to this call.
			space.let(param, value);
		}
	}

	public StringBuilder toStringBuilder(StringBuilder sb) {
		sb.append("FUNC:");
		super.toStringBuilder(sb);
		return sb;
	}
}
