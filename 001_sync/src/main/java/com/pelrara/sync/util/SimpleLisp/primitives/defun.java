/*
 * Defines a named function. The operator is removed from the form and the next item must be a
 * symbol. A LispFunction built from the rest of the form, name first, is stored under that name in
 * the space, and the name symbol is returned.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispFunction;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;
import com.pelrara.sync.util.SimpleLisp.Symbol;

public class defun extends MacroPrimitive{
    public defun(){
        minP=3;
        maxP=-1;
    }
    public Expression eval(EvalSpace space,List list)throws Exception{
        // This changes the form passed in, so LispFunction sees the name as its first item.
        list.removeFirst();
        Expression sname = list.getFirst();
        if (sname.getType() != LISP_SYMBOL)
            throw new LispException(
                "Cannot a assign a function to a " + sname.getType());
        String name = ((Symbol) sname).getName();
        space.setProcedure(name, new LispFunction(space,list));
        return sname;
    }
}
