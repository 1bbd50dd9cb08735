/*
 * Predicate that is true only when the argument's type is LISP_LIST; symbols, numbers and any
 * other type give false.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.Predicate;

public class listp extends Predicate{
    public boolean test(EvalSpace space,Expression item)throws Exception{
        return item.getType()==LISP_LIST;
    }
}
