/*
 * Returns the printed name of a single symbol argument as a new Lisp string, raising a
 * LispException for any other argument type.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.LispString;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class symbol_name extends LispProcedure {

    public symbol_name() {
        maxP = 1;
        minP = 1;
    }
    
    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType() != LISP_SYMBOL) {
            throw new LispException("Attempting to symbol-name a non-symbol");
        }
        
        // The name is taken from the symbol's toString, so it reads exactly as the symbol prints.
        return new LispString(ex.toString());
    }

}
