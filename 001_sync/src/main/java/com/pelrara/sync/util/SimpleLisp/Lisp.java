/*
 * Gives Java code one entry point to a small Lisp interpreter. A static initializer loads
 * primitive procedure classes by name into one shared primitive space, and each instance wraps an
 * Evaluator that uses that space as its base. Callers evaluate text, apply a lambda to Java
 * arguments, or bind and read variables. getLispItem turns Java values into Lisp expressions on
 * the way in, and getJavaItem turns results back into Java values on the way out.
 */
package com.pelrara.sync.util.SimpleLisp;

import com.pelrara.sync.logging.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Lisp implements Cloneable {
	
	/**
	 * Each primitive name is appended to this package prefix to form the class name loaded in
	 * init, so "add" loads the class named add in that package.
	 */
	private static final String primDir = "com.pelrara.sync.util.SimpleLisp.primitives."; //$NON-NLS-1$
	private static final String PROPFILE = "lisp.properties";  //$NON-NLS-1$
	private static final String PRIMLIST = "primitives";  //$NON-NLS-1$
	private static final String HAVEALIAS = "havealias";  //$NON-NLS-1$
	private static final String RENAME = "rename";  //$NON-NLS-1$
	
	private Evaluator evaluator;
	/**
	 * Filled once when the class loads and handed to every instance as its base, so all instances
	 * share the same primitives.
	 */
	public final static SimpleSymbolSpace primitiveSpace = new SimpleSymbolSpace();
	
	static {
		init();
	}

	public Lisp() {
		evaluator = new Evaluator(primitiveSpace);
	}

	/**
	 * Shares the given instance's evaluator, so variables set through either are visible to both;
	 * clone gives a separate environment.
	 */
	public Lisp(Lisp l) {
		evaluator = l.evaluator;
	}
	
	public Evaluator getEvaluator() {
		return evaluator;
	}
	
	/**
	 * The evaluator is cloned, so the copy gets its own parser and its own copies of the scopes up
	 * to global while still sharing the primitive base.
	 */
	public Object clone() throws CloneNotSupportedException {
		Lisp o = (Lisp) super.clone();
		o.evaluator = (Evaluator) this.evaluator.clone();
		return o;
	}

	public Expression eval(String string) {
		return evaluator.eval(string);
	}
	
	public Expression eval(Expression exp) {
		return evaluator.eval(exp);
	}
	
	/**
	 * Wraps the body as lambda source text and evaluates it. For example, fields {"x","y"} with
	 * body "(+ x y)" produce "(lambda (x y ) (+ x y))", and a null array gives an empty parameter
	 * list.
	 */
	public Expression evalAsLambda(String[] fields, String lambda) {
		StringBuilder sb = new StringBuilder("(lambda ("); //$NON-NLS-1$
		if (fields != null) {
			for (int i=0; i<fields.length; i++)
				sb.append(fields[i]).append(' ');
		}
		sb.append(") ").append(lambda).append(')'); //$NON-NLS-1$
		return eval(sb.toString());
	}
	public Expression evalL(Expression lambda) {
		List evalList = new List();
		evalList.add(lambda);
		return eval(evalList);
	}
	
	/**
	 * true becomes the symbol T and false the empty list NIL.
	 */
	public Expression evalL(boolean param, Expression lambda) {
		if (param)
			return evalL (Symbol.T, lambda);
		else
			return evalL (List.NIL, lambda);
	}
	
	public Expression evalL(int param, Expression lambda) {
		return evalL (new BaseNumber(param), lambda);
	}
	
	public Expression evalL(long param, Expression lambda) {
		return evalL (new BaseNumber(param), lambda);
	}
	
	public Expression evalL(float param, Expression lambda) {
		return evalL (new BaseNumber(param), lambda);
	}
	
	public Expression evalL(double param, Expression lambda) {
		return evalL (new BaseNumber(param), lambda);
	}
	
	public Expression evalL(String param, Expression lambda) {
		return evalL(new LispString(param), lambda);
	}

	public Expression evalL(Expression param, Expression lambda) {
		List evalList = new List();
		evalList.add(lambda);
		evalList.add(param);
		return eval(evalList);
	}
	
	/**
	 * A null argument calls the lambda with no arguments rather than with a nil argument.
	 */
	public Expression evalL(Object param, Expression lambda) {
		if (param == null)
			return evalL(lambda);
		else
			return evalL( getLispItem(param), lambda );
	}
	
	/**
	 * Each array element is converted with getLispItem and becomes one argument, in order; a null
	 * array calls the lambda with none.
	 */
	public Expression evalL(Object[] params, Expression lambda) {
		List evalList = new List();
		evalList.add(lambda);
		if (params != null)
			for (int i=0; i<params.length; i++)
				evalList.add(getLispItem(params[i]));
		return eval(evalList);
	}
	
	/**
	 * Each evalLambda runs the matching evalL and converts the result with getJavaItem, so a
	 * failed evaluation, which yields null, comes back as null.
	 */
	public Object evalLambda(Expression lambda) {
		return getJavaItem(evalL(lambda));
	}
	
	public Object evalLambda(boolean param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}
	
	public Object evalLambda(int param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}
	
	public Object evalLambda(long param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}
	
	public Object evalLambda(float param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}
	
	public Object evalLambda(double param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}
	
	public Object evalLambda(String param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}

	public Object evalLambda(Expression param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}
	
	public Object evalLambda(Object param, Expression lambda) {
		return getJavaItem(evalL(param, lambda));
	}
	
	public Object evalLambda(Object[] params, Expression lambda) {
		return getJavaItem(evalL(params, lambda));
	}
	
	/**
	 * Acts as a single-field shortcut for evalAsLambda, where the field name becomes the only
	 * lambda parameter.
	 */
	public Expression evalProcedure(String field, String formula) {
		return evalAsLambda(new String[] { field }, formula);
	}


	/**
	 * Follows one level of indirection, matching how set stores a name: if the name is bound, its
	 * value is looked up in turn, and that second result wins when present. After set("X", 5), "X"
	 * maps to the symbol X and X maps to 5, so 5 is returned.
	 */
	public Expression get(String symbol) {
		Expression g = evaluator.get(symbol);
		Expression x = null;
		if (g != null) {
			x = evaluator.get(evaluator.get(symbol));
		}
		if (x == null)
			x = g;
		return x;
	}
	
	public static String getJavaItem(LispString item) {
		return item.toString();
	}
	
	/**
	 * Only a symbol printing as t, in any case, becomes Boolean.TRUE; every other symbol becomes
	 * its name as a String.
	 */
	public static Object getJavaItem(Symbol item) {
		String s = item.toString();
		if ("t".equalsIgnoreCase(s)) //$NON-NLS-1$
			return Boolean.TRUE;
		else
			return s;
	}
	
	public static Number getJavaItem(BaseNumber item) {
		return item.getNumber();
	}
	
	/**
	 * Elements go through the Expression overload, so nested lists become nested Vectors and each
	 * element is converted by its own type code.
	 */
	public static Vector<Object> getJavaItem(List item) {
		Vector<Object> v = new Vector<Object>();
		Iterator<Object> li = item.getIterator();
		while (li.hasNext())
			v.add(getJavaItem((Expression)li.next()));
		return v;
	}
	
	/**
	 * Null or any nil expression becomes null before the switch, so a nil list never turns into an
	 * empty Vector. Symbols, lists and the four numeric codes use their typed overloads, and every
	 * other type, strings included, falls back to toString.
	 */
	public static Object getJavaItem (Expression item) {
		if (item == null || item.isNil())
			return null;
		
		switch (item.getType()) {
		case Expression.LISP_SYMBOL : return getJavaItem((Symbol)item);
		case Expression.LISP_LIST : return getJavaItem((List)item);
		case Expression.LISP_INT : 
		case Expression.LISP_FLOAT : 
		case Expression.LISP_LONG : 
		case Expression.LISP_DOUBLE : return getJavaItem((BaseNumber)item);
		}
		
		return item.toString();
	}
	
	/**
	 * Each cast below selects a typed overload; without it the call would resolve back to this
	 * method and recurse. Expressions pass through unchanged, arrays and collections become Lisp
	 * lists element by element, and any unmatched type becomes a symbol named by its toString.
	 */
	public static Expression getLispItem(Object item) {
		if (item instanceof Expression)
			return (Expression) item;
			
		if (item instanceof Object[] ) {
			List newList = new List();
			Object[] items = (Object[]) item;
			for (int i=0; i<items.length; i++) {
				newList.add( getLispItem ( items[i] ) );
			}
			return newList;
		}
		
		if (item instanceof Vector<?> ) {
			return getLispItem ( (Vector<Object>) item );
		}
		
		if (item instanceof java.util.List<?> ) {
			return getLispItem ( (java.util.List<Object>) item );
		}
		
		if (item instanceof String )
			return getLispItem ( (String) item );
		
		if (item instanceof Boolean )
			return getLispItem ( (Boolean) item );
		
		if (item instanceof Integer )
			return getLispItem ( (Integer) item );
		
		if (item instanceof Long )
			return getLispItem ( (Long) item );
		
		if (item instanceof Float )
			return getLispItem ( (Float) item );
		
		if (item instanceof Double )
			return getLispItem ( (Double) item );
		
		if (item instanceof Date )
			return getLispItem ( (Date) item );
		
		return new Symbol(item.toString());
	}
	public static LispString getLispItem(String item) {
		return new LispString(item);
	}
	
	public static BaseNumber getLispItem(Integer item) {
		return getLispItem(item.intValue());
	}
	public static BaseNumber getLispItem(int item) {
		return new BaseNumber(item);
	}
	public static BaseNumber getLispItem(Long item) {
		return getLispItem(item.longValue());
	}
	public static BaseNumber getLispItem(long item) {
		return new BaseNumber(item);
	}
	
	public static BaseNumber getLispItem(Float item) {
		return getLispItem(item.floatValue());
	}
	public static BaseNumber getLispItem(float item) {
		return new BaseNumber(item);
	}
	
	public static BaseNumber getLispItem(Double item) {
		return getLispItem(item.doubleValue());
	}
	public static BaseNumber getLispItem(double item) {
		return new BaseNumber(item);
	}
	
	/**
	 * A Date becomes a long number holding its milliseconds since the epoch.
	 */
	public static BaseNumber getLispItem(Date item) {
		return getLispItem(item.getTime());
	}
	
	public static Expression getLispItem(Boolean item) {
		return getLispItem(item.booleanValue());
	}
	
	public static Expression getLispItem(boolean item) {
		if (item)
			return Symbol.T;
		else
			return List.NIL;
	}
	
	public static List getLispItem(Vector<Object> item) {
		List newList = new List();
		Enumeration<Object> items = item.elements();
		while (items.hasMoreElements())
			newList.add (getLispItem(items.nextElement()) );
		return newList;
	}
	
	public static List getLispItem(java.util.List<Object> item) {
		List newList = new List();
		Iterator<Object> items = item.iterator();
		while (items.hasNext())
			newList.add (getLispItem(items.next()) );
		return newList;
	}
	

	/**
	 * Upper-cased names longer than three characters that have the form C, then only A or D
	 * letters, then R, all map to the "cxr" entry. "caddr" becomes "CADDR" and passes, "CAR" has
	 * length 3 and is looked up as is, and "CLEAR" fails at L.
	 */
	public static Expression getPrimitive(String primName) {
		String _primName = primName.toUpperCase(Locale.ENGLISH);
		if (_primName.length() > 3 && _primName.charAt(0) == 'C' && _primName.endsWith("R")) { //$NON-NLS-1$
			for (int i = 1; i < _primName.length() - 1; i++) {
				char c = _primName.charAt(i);
				if (c != 'A' && c != 'D')
					return primitiveSpace.get(_primName);
			}
			return primitiveSpace.get("cxr"); //$NON-NLS-1$
		}
		else
			return primitiveSpace.get(_primName);
	}
	
	/**
	 * Runs once from the static initializer. T, NIL and PI are bound first, then the primitive
	 * classes are read from lisp.properties in the working directory if that file exists, else
	 * from the built-in lists below.
	 */
	public static void init() {

		// now add the primitives
		primitiveSpace.set("T", Symbol.T); //$NON-NLS-1$
		primitiveSpace.set("NIL", List.NIL); //$NON-NLS-1$
		primitiveSpace.set("PI", BaseNumber.PI); //$NON-NLS-1$


		// A failure outside the per-primitive handler, such as an unreadable properties file, is
		// logged and leaves only what was registered before it.
		try {
			Properties prop = new Properties();

			File f = new File(PROPFILE);
			if (f.exists() && f.isFile()) {
				prop.load(new FileInputStream(f));
			}
			else {
				// use a space or comma to separate the primitive names
				prop.setProperty(PRIMLIST, "abs,add,adjoin,and,append,apply,atom,boundp,cond,cons,cxr"); //$NON-NLS-1$
				prop.setProperty(PRIMLIST + ".1", "decf,defmacro,defun,delete,divide,DO,dolist,dotimes,equal,EVAL,evenp,expt"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST + ".2", "fboundp,funcall,function,ge,gt,IF,incf,lambda,le,length,let,letstar,list,listp"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST + ".3", "loop,lt,make_symbol,mapcan,mapcar,max,member,min,minusp,mult,nconc,not"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST + ".4", "nreverse,NULL,numberp,oddp,or,prog1,prin1,princ,print"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST + ".5", "prog1,progn,psetq,quote,rem,removeDuplicates,removeIf,removeIfNot,RETURN"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST + ".6", "reverse,round,rplaca,rplacd,set,setq,sqrt,string_downcase,string_left_trim,string_right_trim"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST + ".7", "string_trim,string_upcase,sub,subseq,subst,symbol_name,truncate,when,unless,zerop"); //$NON-NLS-1$ //$NON-NLS-2$

				// renames
				prop.setProperty(PRIMLIST+"."+"add"+"."+RENAME, "+"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"letstar"+"."+RENAME, "let*"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"divide"+"."+RENAME, "/"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"ge"+"."+RENAME, ">="); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"gt"+"."+RENAME, ">"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"le"+"."+RENAME, "<="); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"lt"+"."+RENAME, "<"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"make_symbol"+"."+RENAME, "make-symbol"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"mult"+"."+RENAME, "*"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"removeDuplicates"+"."+RENAME, "remove-duplicates"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"removeIf"+"."+RENAME, "remove-if"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"removeIfNot"+"."+RENAME, "remove-if-not"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"sub"+"."+RENAME, "-"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"string_downcase"+"."+RENAME, "string-downcase"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"string_left_trim"+"."+RENAME, "string-left-trim"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"string_right_trim"+"."+RENAME, "string-right-trim"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"string_trim"+"."+RENAME, "string-trim"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"string_upcase"+"."+RENAME, "string-upcase"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"symbol_name"+"."+RENAME, "symbol-name"); //$NON-NLS-1$ //$NON-NLS-2$

				// new aliases
				prop.setProperty(PRIMLIST+"."+"equal"+"."+HAVEALIAS, "="); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"incf"+"."+HAVEALIAS, "1+"); //$NON-NLS-1$ //$NON-NLS-2$
				prop.setProperty(PRIMLIST+"."+"decf"+"."+HAVEALIAS, "1-"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// process the primitive lists: "primitives", "primitives.1", "primitives.2", ...
			String primlist = prop.getProperty(PRIMLIST);
			String primplus = PRIMLIST + ".";
			int primcount = 0;
			// Lists are read from "primitives", then "primitives.1", "primitives.2" and so on,
			// with names split on commas or spaces. The first missing key ends the scan, so a gap
			// in the numbering hides every later list.
			while (primlist != null) {
				StringTokenizer st = new StringTokenizer(primlist, ", "); //$NON-NLS-1$
				while (st.hasMoreTokens()) {
					String primName = st.nextToken();
					String fullName = primDir + primName;
					try {
						Class<?> primClass = Class.forName(fullName);
						if (primClass != null) {
							// Each primitive class needs an accessible no-argument constructor and
							// must be a LispProcedure. A name listed twice, as prog1 is in the
							// default lists, is instantiated and registered twice.
							LispProcedure prim = (LispProcedure) primClass.newInstance();
							if (prim != null) {
								StringBuilder temp = new StringBuilder(primplus);
								temp.append(primName).append('.').append(RENAME);
								// A "primitives.<name>.rename" key replaces the registered name,
								// so the class add is callable as "+" and not as ADD.
								String primprop = prop.getProperty(temp.toString());
								if (primprop != null)
									primitiveSpace.setProcedure(primprop.toUpperCase(Locale.ENGLISH), prim);
								else
									primitiveSpace.setProcedure(primName.toUpperCase(Locale.ENGLISH), prim);

								temp = new StringBuilder(primplus);
								temp.append(primName).append('.').append(HAVEALIAS);
								// A "primitives.<name>.havealias" key lists extra names registered
								// besides the primary one, so equal answers to both EQUAL and "=".
								String aliaslist = prop.getProperty(temp.toString());
								if (aliaslist != null) {
									StringTokenizer alt = new StringTokenizer(aliaslist, ", "); //$NON-NLS-1$
									while (alt.hasMoreTokens()) {
										String aliasName = alt.nextToken();
										primitiveSpace.setProcedure(aliasName.toUpperCase(Locale.ENGLISH), prim);
									}
								}
							}
						}
					}
					catch (Exception e) {
						// A class that is missing or fails to load is logged and skipped, and the
						// remaining names are still processed.
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "Lisp", "init", 1099, 0,  //$NON-NLS-1$ //$NON-NLS-2$
										"Invalid primitive '" + primName + "' in primitive list in properties file", e); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				primlist = prop.getProperty(primplus + (++primcount));
			}
		}
		catch (Exception exc) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "Lisp", "init", 1108, 0,   //$NON-NLS-1$ //$NON-NLS-2$
							"Problem reading properties file", exc ); //$NON-NLS-1$
			}
		}
	}
	/**
	 * Upper-cases the name and refuses, with a log entry, to rebind any name found in the
	 * primitive space; a null value is ignored.
	 */
	public void set(String symbol, Expression value) {
		String _symbol = symbol.toUpperCase(Locale.ENGLISH);
		if (getPrimitive(_symbol) != null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "Lisp", "set", 1127, 0,  //$NON-NLS-1$ //$NON-NLS-2$
							"Error: Attempting to set primitive " + _symbol); //$NON-NLS-1$
			}
			return;
		}
		
		if (value == null)
			return;
		else {
			// Storage is two-level: the name is bound to a Symbol, created on first use, and the
			// converted value is bound to that Symbol, which is the indirection get(String)
			// follows. For example, set("x", 7) binds "X" to symbol X and X to 7.
			Symbol s = (Symbol) evaluator.get(_symbol);
			if (s == null) {
				s = new Symbol(_symbol);
				evaluator.set(_symbol, s);
			}
			evaluator.set(s, getLispItem(value));
		}
	}
	
	/**
	 * Later set calls stop at the fresh global space, so earlier global bindings stay readable but
	 * are shadowed rather than overwritten.
	 */
	public void setNewGlobal() {
		evaluator.setNewGlobal();
	}
}
