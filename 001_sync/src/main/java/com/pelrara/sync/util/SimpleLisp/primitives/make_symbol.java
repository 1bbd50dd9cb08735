/*
 * Interns each string argument as an upper-cased symbol in the evaluator, binds that symbol to
 * NIL, and returns the last symbol handled.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.Symbol;

import java.util.Iterator;

public class make_symbol extends LispProcedure {
	
	public Expression eval(EvalSpace evaluator, List list) throws Exception {
		Iterator<Object> e=list.getIterator();
		e.next();
		// With no arguments after the head, T is returned unchanged.
		Symbol s=Symbol.T;

		Expression expr;
		String sname;
		while (e.hasNext()) {
			expr=(Expression)e.next();

			if (expr.getType()!=LISP_STRING)
				throw new LispException("Attempting to make-symbol from a non-string");

			// Names are upper-cased, so "foo" and "FOO" yield the same symbol.
			sname=expr.toString().toUpperCase();
			s=(Symbol)(evaluator.get(sname));
			if (s==null) {
				s=new Symbol(sname);
				evaluator.set(sname,s);
			}
			// This also runs for symbols that already existed, so any earlier value is reset to
			// NIL.
			evaluator.set(s,List.NIL);
		}
		return s;
	}
}
