/*
 * Removes trailing whitespace from a single string argument, returning a new Lisp string and
 * rejecting non-string arguments.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispProcedure;
import com.pelrara.sync.util.SimpleLisp.LispString;
import com.pelrara.sync.util.SimpleLisp.List;

import java.util.Iterator;

public class string_right_trim extends LispProcedure {

    public string_right_trim() {
        maxP = 1;
        minP = 1;
    }

    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType() != LISP_STRING) {
            throw new LispException("Attempting to string-right-trim a non-string");
        }
        String s = ex.toString();
        // Walks back from the last character while it is whitespace; for " ab  " loc stops at 2
        // and substring(0, 3) gives " ab", while an empty or all-blank string ends at -1 and gives
        // an empty result.
        int loc = s.length() - 1;
        while (loc >= 0 && Character.isWhitespace(s.charAt(loc))) loc--;
        return new LispString(ex.toString().substring(0, loc + 1));
    }

}
