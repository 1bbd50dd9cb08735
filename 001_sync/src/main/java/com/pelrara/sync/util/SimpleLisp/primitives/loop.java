/*
 * Evaluates the whole form through progn.seval over and over. Only a LispReturnException stops it,
 * and the value it carries is the result. Any other exception propagates out unchanged.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispReturnException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

public class loop extends MacroPrimitive{
    public Expression eval(EvalSpace space,List list)throws Exception{
        try{
            while (true)
                progn.seval(space,list);
        }catch(LispReturnException e){
            return e.getReturnValue();
        }

    }
}
