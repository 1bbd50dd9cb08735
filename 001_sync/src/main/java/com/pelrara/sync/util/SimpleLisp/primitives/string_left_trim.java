/*
 * Removes leading whitespace from a single string argument, returning a new Lisp string and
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

public class string_left_trim extends LispProcedure {

    public string_left_trim() {
        maxP = 1;
        minP = 1;
    }

    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType() != LISP_STRING) {
            throw new LispException("Attempting to string-left-trim a non-string");
        }
        String s = ex.toString();
        // Advances past each leading character that Character.isWhitespace accepts; for "  ab "
        // loc stops at 2 giving "ab ", and an all-blank string ends with loc equal to its length
        // and so an empty result.
        int loc = 0;
        while (loc < s.length() && Character.isWhitespace(s.charAt(loc))) loc++;
        return new LispString(ex.toString().substring(loc));
    }

}
