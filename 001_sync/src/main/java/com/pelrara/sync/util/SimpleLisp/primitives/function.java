/*
 * Looks up the procedure named by its single argument, which is not evaluated, and returns the
 * procedure object itself.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;
import com.pelrara.sync.util.SimpleLisp.UndefinedFunction;

public class function extends MacroPrimitive {
  public function(){
      minP=1;
      maxP=1;
  }
  public Expression eval(EvalSpace evaluator, List list) throws Exception {
    // Position 1 is the argument after the operator. An unknown name raises UndefinedFunction and
    // a non-symbol raises a LispException.
    Expression ex = list.getNth(1);
    if (ex.getType()==LISP_SYMBOL){
        Expression ex1 = evaluator.getProcedure(ex.toString());
        if (ex1 == null)
            throw new UndefinedFunction(ex.toString(),"function.eval");
        return ex1;
    }else throw new LispException("Cannot function a non-symbol");
  }
}
