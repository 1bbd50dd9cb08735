/*
 * Replaces the first element of a list argument in place with the second argument and returns that
 * same list object, so (rplaca x 9) on x = (1 2) leaves x as (9 2).
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class rplaca extends LispProcedure {

    public rplaca() {
        minP = 2;
        maxP = 2;
    }

    public Expression eval(EvalSpace evaluator, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        // Skips the call list's first element; the arguments start after it.
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType() != LISP_LIST) {
            throw new LispException("Attempting to rplaca to a non-list");
        }
        List l = (List)ex;
        l.removeFirst();
        l.addFirst((Expression)e.next());
        return l;
    }

}
