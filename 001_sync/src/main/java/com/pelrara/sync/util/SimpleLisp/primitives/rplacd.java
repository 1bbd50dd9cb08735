/*
 * Replaces everything after the first element of a list with the elements of a second list. It
 * builds a fresh list of the old head followed by the new tail, stores it back into the original
 * object and returns that object.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class rplacd extends LispProcedure {

    public rplacd() {
        minP = 2;
        maxP = 2;
    }

    public Expression eval(EvalSpace evaluator, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        Expression ex = (Expression)e.next();
        Expression ex2 = (Expression)e.next();

        if (ex.getType() != LISP_LIST
            || ex2.getType() != LISP_LIST) {
            throw new LispException("Attempting to rplacd to a non-list");
        }
        // An empty target has no head to keep, so it is rejected before getFirst is called.
        if (ex.isNil())
            throw new LispException("Cannot rplacd with an empty list");
        // For (1 2 3) and (a b) this builds (1 a b).
        List l = new List();
        l.add(((List)ex).getFirst());
        if (!ex2.isNil()) {
            e = ((List)ex2).getIterator();
            while (e.hasNext()) {
                l.add((Expression)e.next());
            }
        }
        ((List)ex).set(l, 0);
        return ex;
    }

}
