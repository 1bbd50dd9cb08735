/*
 * Parses and evaluates Lisp text against its own symbol-space chain, logging failures and
 * returning null instead of throwing.
 */
package com.pelrara.sync.util.SimpleLisp;

import com.pelrara.sync.logging.XLog;

public class Evaluator extends EvalSpace {
	
	private LispParser parser;
	
	public Evaluator() {
		parser = new LispParser();
	}	
	
	public Evaluator(SymbolSpace primitive) {
		super(primitive);
		parser = new LispParser();
	}
	
    public Evaluator(Evaluator e)
    {
    	super(e);
    	this.parser = e.parser;
    }
	
	public LispParser getParser() {
		return parser;
	}
	
	public Expression eval(Expression exp) {
		try {
			return exp.eval(this);
		}
		catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "Evaluator", "eval",
				77, 0, e);
			}
			return null;
		}
	}
	
	/**
	 * Each parsed expression is evaluated in turn, and only the last result is returned. On an
	 * exception, a caret marker built from the parser location is logged with the input (location
	 * 3 gives "---^"), the parser is given an empty string, and the result becomes null.
	 */
	public Expression eval(String string) {
		
		parser.newString(string);
		
		Expression exp = null;
		Expression ret = null;
		
		while (parser.hasNext()) {
			try {
				exp = (Expression) parser.next(this);
				ret = exp.eval(this);
			}
			catch (Exception e) {
				int loc = parser.getLocation();
				StringBuilder locmarker = new StringBuilder();
				for (int i=0; i < loc; i++)
					locmarker.append('-');
				locmarker.append('^');
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "Evaluator", "eval",
								113, 0, "Lisp Exception -- " + e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "Evaluator", "eval",
								114, 0, string + " locmarker: " + locmarker.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The full exception is logged a second time only when it is not a
				// LispExceptionMarker.
				if (!(e instanceof LispExceptionMarker)) { 
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "Evaluator", "eval",
								117, 0, e ); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				ret = null;
				parser.newString(""); //$NON-NLS-1$
			}
		}
		return ret;
	}
	
    /**
     * Unlike the copy constructor, which shares the parser, clone gives the copy its own parser
     * clone.
     */
    public Object clone() {
    	
    	Evaluator e = (Evaluator) super.clone();
    	e.parser = (LispParser) this.parser.clone();
    	return e;   	
    }

}
