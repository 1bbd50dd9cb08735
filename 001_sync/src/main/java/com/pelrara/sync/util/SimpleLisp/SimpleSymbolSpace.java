package com.pelrara.sync.util.SimpleLisp;

import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a simple symbol space implementation. Can be handy for a quick and
 * dirty implementation. Saves the developer the need to create his own
 * version. Not necessarily robust (doesn't write to disk, for example).
 *
 *  */
public class SimpleSymbolSpace implements SymbolSpace {
	/**
	 * Keys are plain Objects, so a Symbol and a String with the same name are different entries.
	 */
	private Map<Object, Expression> symbols;
	private Map<String, LispProcedure> procedures = null;

	/**construct a SimpleSymbolSpace.
	 */
	public SimpleSymbolSpace() {
		symbols = new HashMap<Object, Expression>();
	}

	/**construct a SimpleSymbolSpace sharing the symbols of ss.
	 * @param ss SimpleSymbolSpace whose symbols are used 
	 * */
	public SimpleSymbolSpace(SimpleSymbolSpace ss) {
		// Shares the same map instance, so sets and removes through either space are seen by both;
		// procedures are not shared.
		symbols = ss.symbols;
	}

	/**
	 * @return A clone of SimpleSymbolSpace
	 */
	public Object clone() {
		try {
			SimpleSymbolSpace o = new SimpleSymbolSpace(this);
			// Replaces the shared map with a copy; only the map is copied, so Symbol values inside
			// are still the same objects.
			o.symbols = (Map<Object, Expression>) ((HashMap<Object, Expression>) symbols)
					.clone();
			if (procedures != null)
				o.procedures = (Map<String, LispProcedure>) ((HashMap<String, LispProcedure>) procedures)
						.clone();
			return o;
		} catch (Exception e) {
			// On failure the caller gets null rather than an exception.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp",
						"SimpleSymbolSpace", "clone", 69, 0, e);
			return null;
		}
	}

	/**
	 * @param symbol Get symbol to process
	 * @return Expression 
	 */
	public Expression get(Object symbol) {
		return symbols.get(symbol);
	}

	/**
	 * @param procname Get symbol to process
	 * @return LispProcedure
	 */
	public LispProcedure getProcedure(String procname) {
		if (procedures == null)
			return null;
		return procedures.get(procname);
	}

	/**
	 * @param symbol Get symbol to process
	 * @param property Set property to property value
	 * @return Expression
	 */
	public Expression getProperty(String symbol, String property) {
		// Throws ClassCastException if the name is bound to a value that is not a Symbol.
		Symbol s = (Symbol) get(symbol);
		if (s != null)
			return s.get(property);
		return List.NIL;
	}

	/** remove symbol
	 * @param symbol
	 */
	public void remove(Object symbol) {
		symbols.remove(symbol);
	}

	/** remove procname
	 * @param procname
	 * */
	public void removeProcedure(String procname) {
		if (procedures == null)
			return;
		procedures.remove(procname);
		// Drops the map once empty so getProcedure keeps its cheap null check.
		if (procedures.isEmpty())
			procedures = null;
	}

	/**remove property from symbol
	 * @param symbol
	 * @param property
	 * */
	public void removeProperty(String symbol, String property) {
		Symbol s = (Symbol) get(symbol);
		if (s != null)
			s.remove(property);
	}

	/**set symbol to value
	 * @param symbol
	 * @param value
	 * */
	public void set(Object symbol, Expression value) {
		symbols.put(symbol, value);
	}

	/** set procname to procedure
	 * @param procname
	 * @param procedure
	 * */
	public void setProcedure(String procname, LispProcedure procedure) {
		if (procedures == null)
			procedures = new HashMap<String, LispProcedure>();
		procedures.put(procname, procedure);
	}

	/**set property of symbol to exp
	 * @param symbol
	 * @param property
	 * @param exp
	 * */
	public void setProperty(String symbol, String property, Expression exp) {
		Symbol s = (Symbol) get(symbol);
		if (s == null) {
			// An unknown name gets a new Symbol stored under the String key, which lookups by
			// Symbol object will not find.
			s = new Symbol(symbol);
			symbols.put(symbol, s);
		}
		s.set(property, exp);
	}
}
