/*
 * Primitive that accepts no arguments and returns NIL; the code here performs no output or other
 * side effect before returning.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;

public class terpri extends LispProcedure {

    public terpri() {
        minP = 0;
        maxP = 0;
    }

    public Expression eval(EvalSpace space, List list) throws Exception {
        return List.NIL;
    }

}
