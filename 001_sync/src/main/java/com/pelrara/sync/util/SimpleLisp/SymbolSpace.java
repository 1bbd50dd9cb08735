package com.pelrara.sync.util.SimpleLisp;

/** Storage for symbols, procedures and symbol properties.
 * */
public interface SymbolSpace extends Cloneable {
	
	/**
	 * Takes a symbol object and checks if the symbol is within the Symbol Space
	 * 
	 * @param symbol
	 *        The object being checked (usually a Symbol)
	 * @return The returned object if the object is in Symbol Space.
	 */
	public Expression get(Object symbol);

	/**
	 * Takes procedure name and checks if the procedure is within Procedure
	 * Space
	 * 
	 * @param procname
	 *        Procedure
	 * @return The returned object if Procedure is in Procedure Space
	 */
	public LispProcedure getProcedure(String procname);

	/**
	 * Gets the property from the given symbol.
	 * 
	 * @param symbol
	 *        Symbol name
	 * @param prop
	 *        Property name
	 * @return The attached expression to the property
	 */
	public Expression getProperty(String symbol, String prop);

	/**
	 * Removes a symbol from the symbol space.
	 * 
	 * @param symbol
	 *        Symbol object
	 */
	public void remove(Object symbol);

	/**
	 * Removes a procedure name from its space.
	 * 
	 * @param procname
	 *        The procedure name.
	 */
	public void removeProcedure(String procname);

	/**
	 * Removes a property from the symbol.
	 * 
	 * @param symbol
	 *        Symbol name.
	 * @param property
	 *        Property name.
	 */
	public void removeProperty(String symbol, String property);

	/**
	 * Adds symbol to symbol space
	 * 
	 * @param symbol
	 *        Symbol object
	 * @param value
	 *        Symbol value to be added to the symbol space
	 */
	public void set(Object symbol, Expression value);

	/**
	 * Adds procedure to symbol space
	 * 
	 * @param procname
	 *        Procedure name
	 * @param procedure
	 *        Procedure object
	 */
	public void setProcedure(String procname, LispProcedure procedure);

	/**
	 * Sets symbol property
	 * 
	 * @param symbol
	 *        Symbol name
	 * @param property
	 *        Property name
	 * @param exp
	 *        Property value
	 */
	public void setProperty(String symbol, String property, Expression exp);
}
