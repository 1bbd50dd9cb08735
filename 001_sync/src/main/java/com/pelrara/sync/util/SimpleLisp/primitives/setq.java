/*
 * Assigns symbol and value pairs in the evaluation space, evaluating each value form but leaving
 * each symbol unevaluated, and returns the last value.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class setq extends MacroPrimitive {

    public setq() {
        minP = 2;
        maxP = -1;
    }

    public boolean checkParameters(List list) {
        // As in set, an odd size that counts the first element means the arguments come in whole
        // pairs.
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
            // Each value is evaluated and stored before the next pair is read, so a later form can
            // see an earlier one, as in (setq a 1 b a).
            e2 = ((Expression)e.next()).eval(space);
            space.set(ex, e2);
        }
        return e2;
    }

}
