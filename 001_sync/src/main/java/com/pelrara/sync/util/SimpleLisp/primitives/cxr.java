package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.Symbol;

import java.util.Iterator;

/**
 * This class represents one components of the generalized variations of the
 * CAR-CDR functions in common LISP. Since we are quickly becoming acutely
 * aware that efficient string manipulation is not our forte, to say the least,
 * we go with the brute force solution.
 * */
public class cxr extends LispProcedure {
  /**
   * CAR and CDR's level of specialization comes in the form of the name
   * the procedure is called with, which is used in the call to eval.
   */
  public cxr() {
    minP = 0;
    maxP = -1; // we can accept variable number of parameters.
  }


  /**
   * Applies the A and D operations named between the leading C and the
   * trailing R, from right to left.
   */
  public Expression eval(EvalSpace space, List list) throws Exception {
    Iterator<?> e = list.getIterator();
    Expression ex;
    // The name the procedure was called by carries its A and D letters, e.g. CADR.
    Symbol cxr1 = (Symbol) e.next();
    // Can't let less than a symbol in here, so we'll cast it.

    ex = (Expression) e.next();
    // NIL input returns NIL for any variant without applying the operations.
    if (ex.isNil())
      return ex;
    if (ex.getType() != LISP_LIST)
      throw new LispException("Attempting to operate on a non list");
    String cxrstring = cxr1.getName().toUpperCase();
    boolean haveCopy = false;

    int len = cxrstring.length();
    // The first and last chars are always C and R so skip them.
    for (int i = len - 2; i > 0; i--) {
      char op = cxrstring.charAt(i);
      if (ex != null && ex.getType() == LISP_LIST) {
        List l = (List) ex;
        if (op == 'A') {
          if (l.size() < 1)
            throw new LispException("Attempted to perform CAR on empty list");
          else
            ex = l.getFirst();
          // A CAR result is a shared element, so the next CDR has to copy before removing.
          haveCopy = false;
        } else {
          if (l.size() < 1)
            throw new LispException("Attempted to perform CDR on empty list");
          // One copy serves consecutive CDRs, e.g. CDDR copies once and removes twice.
          if (!haveCopy) {
            l = new List(l);
            haveCopy = true;
          }
          l.removeFirst();
          ex = l;
        }
      } else {
        throw new LispException("Attempting to C" + op + "R on a non list:" + ex);
      }
    }
    // A null result becomes NIL.
    if (ex != null)
      return ex;
    else
      return List.NIL;
  }
}
