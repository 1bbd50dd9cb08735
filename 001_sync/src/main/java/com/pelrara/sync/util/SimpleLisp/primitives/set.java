/*
 * Assigns values to symbols pairwise in the given evaluation space, taking each value exactly as
 * passed, and returns the last value assigned.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class set extends LispProcedure {

    public set() {
        minP = 2;
        maxP = -1;
    }

    public boolean checkParameters(List list) {
        // The call list includes its first element, so an odd size means an even number of
        // arguments: (set a 1 b 2) has size 5.
        return super.checkParameters(list) && ((list.size() & 1) != 0);
    }

    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        Expression e2 = List.NIL;
        e.next();
        while (e.hasNext()) {
            Expression ex = (Expression)e.next();
            if (ex.getType() != LISP_SYMBOL) {
                throw new LispException("Attempting to operate on a non symbol");
            }
            e2 = (Expression)e.next();
            space.set(ex, e2);
        }
        return e2;
    }

}
