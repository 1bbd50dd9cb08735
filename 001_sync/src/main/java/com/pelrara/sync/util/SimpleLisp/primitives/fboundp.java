/*
 * Tests whether a procedure is defined under a name. It is true only for a symbol whose name
 * getProcedure finds in the space; any non-symbol gives false before the cast.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.Predicate;
import com.pelrara.sync.util.SimpleLisp.Symbol;

public class fboundp extends Predicate{
    public boolean test(EvalSpace space,Expression item)throws Exception{
        if (item.getType()!=LISP_SYMBOL)return false;
        String name = ((Symbol)item).getName();
        return space.getProcedure(name)!=null;
    }
}
