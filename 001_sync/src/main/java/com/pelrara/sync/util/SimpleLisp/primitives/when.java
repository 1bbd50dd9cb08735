/*
 * Evaluates the test form and, only when it is not NIL, evaluates the remaining forms in order and
 * returns the last value; a NIL test or an empty body returns NIL.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class when extends MacroPrimitive {

    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> li = list.getIterator();
        Expression ret = List.NIL;
        li.next();
        if (!((Expression)li.next()).eval(space).isNil()) {
            while (li.hasNext()) {
                ret = ((Expression)li.next()).eval(space);
            }
        }
        return ret;
    }

}
