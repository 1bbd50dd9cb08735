package com.pelrara.sync.util.SimpleLisp;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the Symbol Expression. It is the base piece of the object model.
 *  */
public class Symbol extends Expression {
    private String name = null;
    /**
     * T and ERR are singletons compared by identity; clone and eval return them unchanged.
     */
    public static final Symbol T = new Symbol("T"); // True
    public static final Symbol ERR = new Symbol("==>"); // Error
    private Map<String, Expression> properties = null;

    /** create symbol aName.
     * @param aName
     * */
    public Symbol(String aName) {
        setName(aName);
    }

    /**clone Symbol as s
     * @param s Symbol to clone
     * */
    public Symbol(Symbol s) {
        super();
        setName(s.name);
        // Shares the property map with s, so property changes on either are seen by both until
        // clone replaces it.
        properties = s.properties;
    }

    /** @return name of symbol */
    public String getName() {
        return name;
    }

    /**set name of symbol
     * @param aName
     * @see com.pelrara.sync.util.SimpleLisp.Symbol.getName() 
     * */
    public void setName(String aName) {
        name = aName;
    }

    /** @return the clone of the symbol */
    public Object clone() {
        // Returning the same instance keeps identity checks against T and ERR valid on cloned
        // data.
        if (this == T || this == ERR)
            return this;
        Symbol o = new Symbol(this);
        o.name = name;
        if (properties != null)
            o.properties = (HashMap<String, Expression>) ((HashMap<String, Expression>) properties).clone();
        return o;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.Expression#eval(com.pelrara.sync.util.SimpleLisp.EvalSpace)
     */
    public Expression eval(EvalSpace space) throws LispNotBoundException {
        if (this == T || this == ERR)
            return this;
        Expression ret = null;
        // Lookup first by the Symbol object itself, then by its name string.
        ret = space.get(this);
        if (ret == null) {
            // If the name is bound to another Symbol, that symbol's value is used, giving one
            // level of indirection; a non-Symbol binding here throws ClassCastException.
            Symbol s = (Symbol)space.get(getName());
            // Guards against looking itself up again when the name is bound to this very symbol.
            if (s != this) {
                ret = space.get(s);
            }
        }
        if (ret == null)
            throw new LispNotBoundException(getName(), "Symbol.eval");
        return ret;
    }

    /**
     * Given the provided property, this method returns the expression bound to
     * that property.
     *
     * @param  p  The property to retrieve.
     * @return    The expression bound to the property, nil if the symbol has
     *            no properties.
     */
    public Expression get(String p) {
        if (properties != null)
            return properties.get(p);
        // A present property map yields null for a missing property, but a symbol with no map
        // yields NIL.
        return List.NIL;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.Expression#getType()
     */
    public int getType() {
        // Type code 1 is what other procedures test for to recognise a symbol.
        return LISP_SYMBOL;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.Expression#getTypeName()
     */
    public String getTypeName() {
        return "SYMBOL";
    }

    /**
     * Unbinds the provided property.
     *
     * @param  p  The property to remove.
     */
    public void remove(String p) {
        if (properties != null)
            properties.remove(p);
    }

    /**
     * Binds value to property p.
     * 
     * @param  p  The property to bind.
     * @param  o  The expression to bind to the property.
     */
    public void set(String p, Expression o) {
        if (properties == null)
            properties = new HashMap<String, Expression> ();
        properties.put(p, o);
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.Expression#toString()
     */
    public String toString() {
        return getName();
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.Expression#toStringBuilder(java.lang.StringBuilder)
     */
    public StringBuilder toStringBuilder(StringBuilder sb) {
        return sb.append(toString());
    }
}
