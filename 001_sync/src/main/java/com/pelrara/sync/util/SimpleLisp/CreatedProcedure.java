/*
 * Builds a user-defined procedure from a list whose second element is the parameter list and whose
 * remaining elements form the body. The constructor fills parameters, minP, maxP and paramlookp,
 * and records each parameter in localvalues. resolve then rewrites the body so its symbols point
 * at those local entries. At call time pushSpace pushes a copy of localvalues and opens a
 * procedure frame, and popSpace undoes them in reverse order. Subclasses decide in eval how
 * arguments are bound and use perform to run the body.
 */
package com.pelrara.sync.util.SimpleLisp;

import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class CreatedProcedure extends LispProcedure
{
    protected Symbol[] parameters = null;

    private final static String OPTIONAL = "&OPTIONAL";
    private final static String REST     = "&REST";

    protected List           routine;                       // The body

    /**
     * Holds one entry per parameter plus any free variables found by resolve. pushSpace pushes a
     * clone, so nested or repeated calls do not write into this template.
     */
    private final SimpleSymbolSpace      localvalues = new SimpleSymbolSpace();

    // Maps each parameter symbol to its default value, so the body can be
    // resolved against the parameters.
    protected Map<Symbol, Expression> paramlookp  = new HashMap<Symbol, Expression>();

    /**
     * Example: for (a b &OPTIONAL (c 5) &REST r), a and b raise minP and maxP to 2. &OPTIONAL only
     * sets the flag. (c 5) raises maxP to 3, and 5 is evaluated now, once, in the constructing
     * space. &REST consumes r and sets maxP to -1, which also ends the loop. This leaves four
     * parameters, minP 2 and maxP -1.
     */
    public CreatedProcedure(EvalSpace space, List list) throws Exception
    {
        Iterator<Object> tli = list.getIterator();
        tli.next();
        Expression eparams = (Expression) tli.next();
        // The element after the procedure name must be a list, even an empty one; anything else is
        // rejected before any state is set.
        if (eparams.getType() != LISP_LIST)
            throw new LispException("Parameter list must be a list not a "
                            + eparams.getType());

        List params = (List) eparams;

        maxP = 0;
        minP = 0;

        int count = 0;
        boolean incCount = true;
        Symbol[] p = null;
        boolean optionalparams = false;

        try
        {
            if (!params.isNil())
            {
                // The array is sized for every entry, including the marker symbols, and is shrunk
                // below once the real count is known.
                p = new Symbol[params.size()];
                Iterator<Object> li = params.getIterator();
                int i = 0;

                // Once &REST sets maxP to -1 the loop stops, so any entries after the rest
                // parameter are ignored.
                while (li.hasNext() && maxP >= 0)
                {
                    Expression ex = (Expression) li.next();
                    incCount = true;

                    int t = ex.getType();
                    // This branch casts the entry to Symbol and checks its name against the two
                    // markers, ignoring case.
                    if (t == 1)
                    {
                        // Its a symbol it may be "&OPTIONAL"

                        String name = ((Symbol) ex).getName();
                        if (name.equalsIgnoreCase(OPTIONAL))
                        {
                            optionalparams = true;
                            incCount = false;
                        }
                        else if (name.equalsIgnoreCase(REST))
                        {
                            if (li.hasNext())
                            {
                                ex = (Expression) li.next();

                                if (ex.getType() == LISP_SYMBOL)
                                {
                                    // The rest parameter is stored as a clone with default NIL,
                                    // and maxP -1 marks the procedure as taking any number of
                                    // arguments.
                                    p[i] = (Symbol) ex.clone();

                                    optionalparams = true;
                                    maxP = -1;

                                    paramlookp.put(p[i], List.NIL);
                                    localvalues.set(p[i].getName(), p[i]);
                                }
                                else
                                {
                                    if (XLog.isLoggable(XLog.SEVERE))
                                    {
                                        XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp",
                                                "CreatedProcedure", "<init>", 123,
                                                0,
                                                "Bad element '" + ex + "' in parameter list");
                                    }

                                    // A bad entry after &REST is logged and skipped, not thrown.
                                    incCount = false;
                                }
                            }
                        }
                        else
                        {
                            p[i] = (Symbol) ex.clone();
                            paramlookp.put(p[i], List.NIL);
                            localvalues.set(p[i].getName(), p[i]);
                        }
                    }
                    else if (t == 20)
                    {
                        // A list entry is read as a symbol followed by a default expression. Only
                        // those first two elements are read.
                        Iterator<Object> li1 = ((List) ex).getIterator();
                        Expression e1 = (Expression) li1.next();

                        if (e1.getType() != LISP_SYMBOL)
                        {
                            p[i] = null;
                            throw new LispException("Bad element '" + ex
                                            + "' in parameter list");
                        }

                        p[i] = (Symbol) e1.clone();
                        // The default is evaluated here, in the space given to the constructor,
                        // not at each call.
                        paramlookp.put(p[i], ((Expression) li1.next())
                                        .eval(space));

                        localvalues.set(p[i].getName(), p[i]);
                    }
                    else
                    {
                        p[i] = null;
                        throw new LispException("Bad element '" + ex
                                        + "' in parameter list");
                    }

                    if (incCount) 
                    {
                        count++;
                        // After &OPTIONAL, parameters still count toward maxP but no longer toward
                        // minP.
                        if (!optionalparams)
                            minP++;
                        if (maxP >= 0)
                            maxP++;
                        i++;
                    }
                }

                // i advances only for filled slots, so the copy keeps all count parameters and
                // drops the slots left for the markers.
                if (count < p.length)
                {
                    Symbol[] temp = p;
                    p = new Symbol[count];
                    System.arraycopy(temp, 0, p, 0, count);
                }

            }
            // A procedure with an empty parameter list keeps parameters null, which
            // toStringBuilder checks for.
            parameters = p;
            
            // now we resolve the body

            routine = resolve(space, tli);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.util.SimpleLisp.LispProcedure#eval(com.pelrara.sync.util.SimpleLisp.EvalSpace, com.pelrara.sync.util.SimpleLisp.List)
     */
    public abstract Expression eval(EvalSpace space, List list) throws Exception;
    
    /**
     * Evaluates each element of the list in order and returns the last value; an empty list gives
     * null.
     */
    public Expression perform(EvalSpace space, List list) throws Exception
    {
        Expression ret = null;

        Iterator<Object> li = list.getIterator();
        while (li.hasNext())
        {
            Expression e = (Expression) li.next();
            ret = e.eval(space);
        }
        return ret;
    }

    /**
     * Undoes pushSpace in reverse order: the procedure frame first, then the local symbol space.
     */
    public void popSpace(EvalSpace space)
    {
        space.popForProcedure();

        if (localvalues != null)
        {
            space.popSpace();
        }
    }

    /**
     * Pushes a fresh clone of the local symbols before opening the procedure frame; popSpace
     * relies on this order.
     */
    public void pushSpace(EvalSpace space)
    {
        if (localvalues != null)
            space.pushSpace((SimpleSymbolSpace) localvalues.clone());

        space.pushForProcedure();
    }

    /**
     * Copies the body and substitutes, for each symbol, the symbol object kept in localvalues
     * under the same name. Nested lists are resolved recursively, and other expressions are copied
     * unchanged.
     */
    public List resolve(EvalSpace space, Iterator<Object> l) throws Exception
    {
        // I want to resolve any symbols into local values

        List list = new List();

        while (l.hasNext())
        {
            Expression ex = (Expression) l.next();
            int t = ex.getType();
            if (t == 20)
            {
                list.add(resolve(space, ((List) ex).getIterator()));
            }
            else if (t == 1)
            {
                Symbol nsymbol = (Symbol) ex;

                // The lookup is by name, so any symbol with a parameter's name maps to the cloned
                // parameter symbol.
                nsymbol = (Symbol) localvalues.get(nsymbol.getName());

                // With early binding every symbol is replaced by a local one. A symbol not yet
                // seen is cloned and registered, and for a non-parameter its current value in the
                // enclosing space is captured now, if there is one.
                if (space.getEarlyBinding())
                {
                    if (nsymbol == null)
                    {
                        // It's not a parameter and not a previous local symbol
                        // so treat it as a free variable and try to
                        // find it in a parent space.

                        nsymbol = (Symbol) ex.clone();
                        localvalues.set(nsymbol.getName(), nsymbol);
                    }

                    list.add(nsymbol);

                    if (paramlookp.get(nsymbol) == null)
                    {
                        // It's not a function parameter
                        // If it's not already resolved in this space and
                        // we can find it in a parent space, then
                        // put in this space as a free variable
                        
                        if (localvalues.get(nsymbol) == null)
                        {
                            Expression e = space.get(ex);
                            if (e != null)
                            {
                                localvalues.set(nsymbol, e);
                            }
                        }
                    }
                }
                else
                {
                    // Without early binding only parameters are replaced; any other symbol keeps
                    // its original object and is looked up when the body runs.
                    if ((nsymbol != null) && (paramlookp.get(nsymbol) != null))
                    {
                        list.add(nsymbol);
                    }
                    else
                    {
                        list.add(ex);
                    }
                }
            }
            else
            {
                list.add(ex);
            }
        }
        return list;
    }

    //---------------------------------
    // Instance Methods
    //---------------------------------

    public String toString()
    {
        StringBuilder sb = toStringBuilder( new StringBuilder() );
        return sb.toString();
    }

    /**
     * Writes the parameter list followed by the body. For the constructor's example it prints "(a
     * b &OPTIONAL c &REST r)" then the body. The marker positions are rebuilt from minP and maxP,
     * and default values are not written.
     */
    public StringBuilder toStringBuilder(StringBuilder sb)
    {
        sb.append( '(' );
        for (int i = 0; parameters != null && i < parameters.length; i++)
        {
            if (i > 0)
                sb.append( ' ' );

            String p = parameters[i].toString();
            if (maxP < 0 && i == (parameters.length - 1))
            {
                sb.append( REST ).append( ' ' ).append( p );
            }
            else if (maxP != minP && i == minP)
            {
                sb.append( OPTIONAL ).append( ' ' ).append( p );
            }
            else
                sb.append( p );
        }

        sb.append( ')' );
        sb.append( routine.toString() );
        return sb;
    }
}
