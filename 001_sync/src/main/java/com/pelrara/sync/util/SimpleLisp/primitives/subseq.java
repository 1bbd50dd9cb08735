/*
 * Extracts part of a list or string from a start index up to an optional end index, both given as
 * int or long arguments. Strings are cut with substring, and out-of-range indexes give an empty or
 * shortened result. Lists are copied element by element into a new list.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.LispString;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class subseq extends LispProcedure {

    public subseq() {
        minP = 2;
        maxP = 3;
    }

    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        Expression ex = (Expression)e.next();
        Expression ex1 = (Expression)e.next();
        Expression ex2 = null;
        int extype = ex.getType();
        if (e.hasNext()) {
            ex2 = (Expression)e.next();
        }

        if (extype != LISP_LIST
            && extype != LISP_STRING) {
            throw new LispException("Attempting to subseq a non-list");
        }
        int ex1type = ex1.getType();
        // A missing end counts as an int so the type check passes; end then stays at -1, which
        // both branches read as running to the end, and an explicit -1 is read the same way.
        int ex2type = LISP_INT;
        if (ex2 != null) {
            ex2type = ex2.getType();
        }
        if ((ex1type != LISP_INT 
                && ex1type != LISP_LONG)
            || (ex2type != LISP_INT 
                && ex2type != LISP_LONG)) {
            throw new LispException("Subseq 2nd and 3rd parameters must be integers");
        }
        int start = ((BaseNumber)ex1).getNumber().intValue();
        int end = -1;
        if (ex2 != null) {
            end = ((BaseNumber)ex2).getNumber().intValue();
        }
        if (extype == LISP_STRING) {
            String s = ex.toString();
            String ret = "";
            int l = s.length();
            // A start outside the string leaves ret empty, and so does an end at or before start,
            // as ("hello" 3 2); ("hello" 1 3) gives "el".
            if (start >= 0 && start < l) {
                // A missing end or one past the string falls back to the rest of it, so ("hello"
                // 1 99) gives "ello".
                if (end > start && l > end) {
                    ret = s.substring(start, end);
                } else if (end == -1 || end >= l) {
                    ret = s.substring(start);
                }
            }
            return new LispString(ret);
        }
        List l = (List)ex;
        // Past this point the copy also stops when the iterator runs out, so an end beyond the
        // size is clamped and (subseq (a b c) 1) copies b and c.
        if (end == -1) end = l.size();
        List nlist = new List();
        Iterator<Object> e1 = l.getIterator();
        // Skips the first start elements; a start past the end exhausts the iterator, so the copy
        // loop adds nothing.
        for (int i = 0; i < start && e1.hasNext(); i++) e1.next();
        for (int i = start; i < end && e1.hasNext(); i++) {
            nlist.add((Expression)e1.next());
        }
        return nlist;
    }

}
