package com.pelrara.sync.util.SimpleLisp;

/** <p>
	LispProcedure is the object definition for a LISP procedure.
Each procedure has the following definitions:
</p>
<ul> <li>An <b>evaluation</b> definition, accomplished
though it's eval method. This method is
called to do the real procedure "work".
</li>
<li><b>Min/Max Parameters</b> - The min
and max parameters for the procedure.
If the max parameter is -1, then the procedure can accept
any number of parameters greater than the min.
These parameters are checked in the <code>checkParameters</code>
method.
</li>
</ul>
<br><br>
*/
public abstract class LispProcedure extends Expression {
	
/** Minimum number of parameters.
*/
	protected int minP = 1;
/** Maximum number of parameters.
	If max P is -1, then any number above min is accepted.
*/
	protected int maxP = -1;
/** Marker indicating a macro.
*/
	protected boolean macro = false;

/** Check to see if the expression passed is for this procedure */
	public boolean checkParameters(List list) {
		// The head of the list is not counted as a parameter.
		int psize = list.size() - 1;
		// A maximum of -1 means no upper limit.
		return ((psize >= minP) && ((maxP == -1) || (psize <= maxP)));
	}

/**
 Clone = just returns this, don't clone during processing.
*/
	public Object clone() {
		// Procedures are shared, never copied, so cloning a list keeps the same procedure objects.
		return this;
	}

/** This method is to evalulate the procedure. */
	abstract public Expression eval(EvalSpace space, List list) throws Exception;

/**
 Get our type.
*/
 	public int getType() {
		// Negative types mark procedures; List.eval treats any type above -1 as not callable.
		return LISP_PROC;
	}

/**
 Get our type name.
*/
 	public String getTypeName() {
		return "FUNCTION";
	}

/**
 Check to see if we are a macro.
*/
	public boolean isMacro() {
		return macro;
	}

/**
 Convert to a string.
 We won't output the real text.
*/
 	public String toString() {
		String n = this.getClass().getName();
		// The name keeps its leading '.'.
		return n.substring(n.lastIndexOf('.'));
	}
	
/**
 Convert to a string.
 We won't output the real text.
*/
 	public StringBuilder toStringBuilder(StringBuilder sb) {
		return sb.append(toString());
	}
}
