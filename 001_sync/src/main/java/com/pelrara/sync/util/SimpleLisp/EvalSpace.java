/*
 * Resolves Lisp symbols and procedures through an ordered chain of symbol spaces searched front to
 * back: pushed local scopes come first, then a global space, then an optional base of primitives.
 * get and getProcedure return the first hit anywhere in the chain, and let and setProcedure write
 * only the front space. set never searches or writes past the global space.
 */
package com.pelrara.sync.util.SimpleLisp;

import com.pelrara.sync.logging.XLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class EvalSpace implements Cloneable
{
	private boolean earlyBinding = false;
	private boolean hasBase = false;
	private int inProcedure = 0;
	private int inQuote = 0;
	private LinkedList<SymbolSpace> symbolspaces = new LinkedList<SymbolSpace>();
	private SymbolSpace global = new SimpleSymbolSpace();
	private SymbolSpace primitive = null;
	
	public EvalSpace() {
		addFirstSpace(global);
	}
	
    /**
     * Copies references only, so both instances share one space list, and a push or pop on either
     * is seen by both.
     */
    public EvalSpace(EvalSpace e) {    	
    	hasBase = e.hasBase;
    	inProcedure = e.inProcedure;
    	inQuote = e.inQuote;
    	symbolspaces = e.symbolspaces;
    	global = e.global;
    	earlyBinding = e.earlyBinding;
    	primitive = e.primitive;
    }

    /**
     * The base goes behind global, so a global binding shadows a primitive of the same name in
     * get.
     */
    public EvalSpace(SymbolSpace base) {
    	this();
    	primitive = base;
    	addBase(base);
    }
   	
	public boolean getEarlyBinding() {
		return earlyBinding;
	}
	
	/**
	 * If the name maps to a symbol, that symbol is looked up again in the primitive space, and its
	 * binding wins when present.
	 */
	public Expression getPrimitive(String name) {
		if (primitive == null)
			return null;
		
		Expression ret = primitive.get(name);
		
		if (ret != null && ret.getType() == Expression.LISP_SYMBOL) {
			Expression ret2 = primitive.get(ret);
			if (ret2 != null)
				ret = ret2;
		}
		return ret;
	}
	
	public void addBase(SymbolSpace ss) {
		hasBase = true;
		addLastSpace(ss);
	}
	
	public Object clone() {
		EvalSpace o = null;
		
		try { o = (EvalSpace) super.clone();}
		catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "EvalSpace", "clone",
							161, 0, "  ***&& Error could not clone EvalSpace ", e ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		o.inProcedure = 0;
		o.inQuote = 0;
		o.symbolspaces = new LinkedList<SymbolSpace>();
		Iterator<SymbolSpace> li = symbolspaces.listIterator();
		boolean passglobal = false;
		while (li.hasNext()) {
			SimpleSymbolSpace ss = (SimpleSymbolSpace) li.next();
			// Global and every scope in front of it are cloned, while spaces behind global, such
			// as the primitive base, are shared with the copy.
			if (passglobal) {
				o.symbolspaces.add(ss);
			}
			else if (ss == global) {
				passglobal = true;
				o.symbolspaces.add((SymbolSpace) ss.clone());
			}
			else {
				o.symbolspaces.add((SymbolSpace) ss.clone());
			}
		}
		return o;
    }

	
	public void decQuotes() {
		if (inQuote > 0)
			inQuote--;
	}
	
	public Expression get(Object symbol) {
		
		Expression ret = null;
		Iterator<SymbolSpace> li = symbolspaces.listIterator();
		while (li.hasNext() && ret == null) {
			SymbolSpace ss = li.next();
			ret = ss.get(symbol);
		}
		return ret;
	}

	public LispProcedure getProcedure(String procname) {
		LispProcedure ret = null;
		String Csymbol = procname.toUpperCase(Locale.ENGLISH);
		int l = Csymbol.length();
		// Names like CADR fold to the single CXR procedure because every letter between the first
		// and last must be A or D. So "cddr" and "car" qualify, but "clear" fails at L and is
		// looked up as "CLEAR".
		if (Csymbol.charAt(0) == 'C' && Csymbol.endsWith("R") && l >= 3) { //$NON-NLS-1$
			boolean isCXR = true;
			for (int i = l-2; i > 0; i--) {
				char c = Csymbol.charAt(i);
				isCXR = (isCXR && (c == 'A' || c == 'D'));
			}
			if (isCXR)
				Csymbol = "CXR"; //$NON-NLS-1$
		}
		Iterator<SymbolSpace> li = symbolspaces.listIterator();
		while (li.hasNext() && ret == null) {
			SymbolSpace ss = li.next();
			ret = ss.getProcedure(Csymbol);
		}
		return ret;
	}
	
	public void incQuotes() {
		inQuote++;
	}
	
	public void let(Object symbol, Expression value) {
		SymbolSpace ss = getFirstSpace();
		ss.set(symbol,value);
	}
	
	public void popForProcedure() {
		if (inProcedure > 0)
			inProcedure--;
	}
	
	public void popSpace() {
		if (getFirstSpace() != global) {
			//pop it
			removeFirstSpace();
		}
	}
	public void pushForProcedure() {
		inProcedure++;
	}
	
	public void pushSpace() {
		pushSpace(new SimpleSymbolSpace());
	}
	
	public void pushSpace(SymbolSpace local) {
		addFirstSpace(local);
	}
	
	/**
	 * A name found in a scope in front of global is removed and rebound in that same scope;
	 * otherwise it is bound in global. With spaces [local, global, base], a name held only in base
	 * gets a new shadowing binding in global.
	 */
	public void set(Object symbol, Expression value) {
		Expression sym = null;
		SymbolSpace ss = null;
		Iterator<SymbolSpace> li = symbolspaces.listIterator();
		while (li.hasNext() && sym == null) {
			ss = li.next();
			sym = ss.get(symbol);
			if (sym != null)
				ss.remove(symbol);
			if (ss == global)
				break;
		}
		if (sym != null || ss == global) {
			ss.set(symbol,value);
		}
	}
	
	/**
	 * The fresh space becomes the front of the chain and the point where set stops, so the scopes
	 * behind it can no longer be changed through set but stay visible to get.
	 */
	public void setNewGlobal() {
		SimpleSymbolSpace g = new SimpleSymbolSpace();
		pushSpace(g);
		global = g;
	}
	
	public void setProcedure(String procname, LispProcedure procedure) {
		SymbolSpace ss = getFirstSpace();
		ss.setProcedure(procname.toUpperCase(Locale.ENGLISH), procedure);
	}

	private final void addFirstSpace(SymbolSpace ss) {
		symbolspaces.add(0, ss);
	}

	private final void addLastSpace(SymbolSpace ss) {
		symbolspaces.add(ss);
	}

	private final SymbolSpace getFirstSpace() {
		return symbolspaces.getFirst();
	}
	private final void removeFirstSpace() {
		symbolspaces.remove(0);
	}
	
 }
