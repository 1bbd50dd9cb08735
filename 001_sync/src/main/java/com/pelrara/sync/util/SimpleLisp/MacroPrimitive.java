package com.pelrara.sync.util.SimpleLisp;

/**
 * Base for built-in macros: the macro flag makes List.eval pass arguments unevaluated.
 */
public abstract class MacroPrimitive extends LispProcedure {

/**
 Constructor just set our macro status.
*/
	public MacroPrimitive() {
		super();
		macro = true;
	}

	public int getType() {
		// Same type code as LispMacro, so both are taken as macros.
		return LISP_MACRO;
	}

	public String getTypeName() {
		return "MACRO";
	}
}
