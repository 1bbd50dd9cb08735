/*
 * Returns a new LispFunction built from the current space and the whole form, operator kept,
 * without calling it. As with defun, whose list begins at the name, the parameters are the second
 * item.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispFunction;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

public class lambda extends MacroPrimitive{
    public lambda(){
        minP=2;
        maxP=-1;
    }
    public Expression eval(EvalSpace space,List list)throws Exception{
        return new LispFunction(space,list);
    }
}
