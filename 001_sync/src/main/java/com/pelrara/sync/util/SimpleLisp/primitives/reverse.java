/*
 * Reverses a list argument by reading it front to back and pushing each element onto the front of
 * a new list, so (1 2 3) becomes (3 2 1).
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.UnaryListProc;

import java.util.Iterator;

public class reverse extends UnaryListProc {

    public Expression evalList(EvalSpace space, List list) throws Exception {
        List l = new List();
        Iterator<Object> li = list.getIterator();
        while (li.hasNext()) {
            l.addFirst((Expression)li.next());
        }
        return l;
    }

}
