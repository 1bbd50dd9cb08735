package com.pelrara.sync.util.SimpleLisp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 This is a user defined lisp macro object.
 It is instantiated in the runtime when a macro is defined.
*/
public class LispMacro extends CreatedProcedure {

/**
 Create a new macro instance.
 This instance know how many params and is the real work of a macro.
*/
	public LispMacro(EvalSpace space, List list) throws Exception {
		super(space, list);
		// Flag set so List.eval passes the arguments without evaluating them.
		macro = true;
	}

/**
 Evaluate this procedure.
 This process consists of substituting the incoming values for
 the parameters, creating a new scope space
 and the calling the perform() method to do the actual calculation.
*/
 	public Expression eval(EvalSpace space, List list) throws Exception {
		// Parameter bindings are gathered here for substitution, not bound in the space like a
		// function would.
		HashMap<Symbol, Expression> map = new HashMap<Symbol, Expression>();
		Iterator<Object> li = list.getIterator();
		int length = parameters.length;
		Expression value = null;

		// read past the first
		li.next();

		for (int i = 0; i < length; ++i) {
			Symbol param = parameters[i];
			Expression defaultval = paramlookp.get(param);

			// Rest parameter: with an unbounded maximum the last parameter collects all trailing
			// arguments.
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
			map.put(param, value);
		}
		
		// get our code conformed to the passed parameters
		List calc = subst(routine, map);
		
		// push the local space so we get the variables
		pushSpace(space);

		// Each exit pops the scope pushed above, errors included.
		try {
			// perform the function
			Expression ex = perform(space, calc);

			// pop back
			popSpace(space);

			return ex;
		} catch (LispReturnException e) {
			// pop back
			popSpace(space);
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
		Expression ret = defaultValue, param = null;
		if (params.hasNext())
			param = (Expression)params.next();
		if (param != null)
			ret = param;
		return ret;
	}
	
/**
 Given the list of incoming parameters <i>already calulated and reduced to values</i>,
 setup the symbol appearances in our function to a value.
 Rebuild the sub list with those values substituted.
*/
	public List subst (List list, Map<Symbol, Expression> params) {
		Iterator<Object> l = list.getIterator();
		List retlist = new List();

		// for each element in list
		while (l.hasNext()) {
			Expression ex = (Expression)l.next();
			// Type 20 is a List and type 1 a Symbol; elements of any other type are copied as
			// they are.
			int t = ex.getType();
			
			// if this is another list
			if (t == 20)
				retlist.add(subst((List)ex, params));
			// if this is a symbol
			else if (t == 1) {
				// see if we need to substitute it back to a value
				Expression e = params.get(ex);
				
				// if so, place the value back in the call
				if (e != null)
					retlist.add(e);
				else
					retlist.add(ex);
			}
			else
				retlist.add(ex);
		}
		
		return retlist;
	}

	public StringBuilder toStringBuilder(StringBuilder sb) {
		sb.append("MACRO:");
		super.toStringBuilder(sb);
		return sb;
	}
	
/**
 Return the type.
*/
	public int getType() {
		// Negative type marks a procedure; -2 sets macros apart from plain procedures at -1.
		return LISP_MACRO;
	}

/**
 Get the name for this type.
*/
	public String getTypeName() {
		return "MACRO";
	}
}
