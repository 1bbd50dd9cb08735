/*
 * Decrements a number in place by one and keeps its numeric kind: an int 5 becomes 4, a float 2.5
 * becomes 1.5, and long and double work the same way. The object passed in is the one changed and
 * returned.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.LispNumber;
import com.pelrara.sync.util.SimpleLisp.UnaryNumericProc;

public class decf extends UnaryNumericProc{
    public LispNumber evalNumber(LispNumber first)throws Exception {
        switch (first.getType()){
    case LISP_INT:
      ((BaseNumber)first).setNumber(((BaseNumber)first).getNumber().intValue() - 1);
      break;
    case LISP_FLOAT:
      ((BaseNumber)first).setNumber(new Float(((BaseNumber)first).getNumber().floatValue() - (float)1));break;
    case LISP_LONG:
      ((BaseNumber)first).setNumber(((BaseNumber)first).getNumber().longValue() - 1L);break;
    case LISP_DOUBLE:
      ((BaseNumber)first).setNumber(new Double(((BaseNumber)first).getNumber().doubleValue() - (double)1));break;
    // Any other type is left unchanged but is still returned.
    default:
  }
  return first;
    }
}
