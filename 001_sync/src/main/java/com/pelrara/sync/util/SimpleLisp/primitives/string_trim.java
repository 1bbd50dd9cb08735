/*
 * Strips whitespace from both ends of a single string argument, returning a new Lisp string and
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

public class string_trim extends LispProcedure {

    public string_trim() {
        maxP = 1;
        minP = 1;
    }

    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType() != LISP_STRING) {
            throw new LispException("Attempting to string-trim a non-string");
        }
        // String.trim drops characters up to U+0020 from both ends, a different test from the
        // Character.isWhitespace loops of the one-sided trims.
        return new LispString(ex.toString().trim());
    }

}
