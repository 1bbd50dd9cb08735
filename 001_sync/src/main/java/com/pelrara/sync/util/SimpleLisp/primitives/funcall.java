/*
 * Calls a computed function. On a new List of the form, the operator is dropped and the next item
 * is replaced by its evaluated value, then that list is evaluated. So (funcall f 1 2) runs as
 * (value-of-f 1 2).
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

public class funcall extends MacroPrimitive {
  public Expression eval(EvalSpace space, List list) throws Exception {
    List funlist = new List(list);
    funlist.removeFirst();
    Expression first = funlist.getFirst();
    first=first.eval(space);
        funlist.removeFirst();
        funlist.addFirst(first);
        return funlist.eval(space);
  }
}
