/*
 * Serves as the base of all Lisp values: each subclass reports a type code and evaluates to itself
 * unless it overrides eval.
 */
package com.pelrara.sync.util.SimpleLisp;

public abstract class Expression implements Cloneable
{
	public final static int LISP_UNKNOWN = 0;
	
	public final static int LISP_SYMBOL = 1;	
	public final static int LISP_STRING = 2;
	public final static int LISP_CHAR = 3;
	
	/**
	 * Procedures and macros use negative codes and numbers use 100 and up; Lisp.getJavaItem
	 * switches on the four numeric codes to pick a Java conversion.
	 */
	public final static int LISP_LIST = 20;
	public final static int LISP_PROC = -1;
	public final static int LISP_MACRO = -2;
	
	public final static int LISP_INT = 100;
	public final static int LISP_FLOAT = 101;
	public final static int LISP_LONG = 102;
	public final static int LISP_DOUBLE = 103;
	
	abstract public Object clone();
	public Expression eval(EvalSpace space) throws Exception { return this; }
	public int getType() {return LISP_UNKNOWN;}
	public String getTypeName() {return "UNKNOWN"; } //$NON-NLS-1$
	public boolean isNil() {return false; }
	/**
	 * isT is true for anything that is not nil.
	 */
	public boolean isT() { return !isNil(); } 
	public StringBuilder toStringBuilder(StringBuilder sb) {
		return sb.append("\"Expression:").append(this.getClass().getName()).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
