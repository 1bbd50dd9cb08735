/*
 * Converts a single string argument to lower case and returns it as a new Lisp string; any other
 * argument type raises a LispException.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.LispString;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class string_downcase extends LispProcedure {

    public string_downcase() {
        maxP = 1;
        minP = 1;
    }
    
    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType() != LISP_STRING) {
            throw new LispException("Attempting to string-downcase a non-string");
        }
        
        // String.toLowerCase with no arguments uses the default locale, so results for some
        // letters can vary with platform settings.
        return new LispString(ex.toString().toLowerCase());
    }

}
