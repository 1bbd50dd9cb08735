/*
 * Makes the list primitive's result from a new List of the call form with its head removed, so
 * (list 1 2 3) gives (1 2 3).
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

public class list extends LispProcedure {
    public Expression eval(EvalSpace evaluator, List list1) throws Exception {
        List l = new List(list1);
        l.removeFirst();
        return l;
    }
}
