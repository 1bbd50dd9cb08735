/*
 * Substitutes one value for another inside a list or string, with arguments in the order
 * replacement, target, then the list or string to change. In a list each top-level element whose
 * printed form matches the target, ignoring case, is replaced. In a string two characters swap
 * every occurrence, and anything else is replaced as text. Any other kind of third argument raises
 * a LispException.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispChar;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispString;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class subst extends MacroPrimitive {

    public subst() {
        minP = 3;
        maxP = 3;
    }

    private static String StringSubst(String orig, String from, String to) {

        StringBuilder sb = new StringBuilder();
        int start = 0;
        int loc;
        int fromlen = from.length();
        int origlen = orig.length() - fromlen;

        // Replaces non-overlapping matches left to right; for orig "banana", from "an" and to "AN"
        // it appends "bAN" then "AN", stops when start 5 passes origlen 4 and adds the tail "a",
        // giving "bANANa". An empty from skips the loop and copies orig unchanged.
        while (fromlen > 0 && start <= origlen && (loc = orig.indexOf(from, start)) >= 0) {
            sb.append(orig.substring(start, loc)).append(to);
            start = loc + fromlen;
        }
        if (start < orig.length()) {
            sb.append(orig.substring(start));
        }
        return sb.toString();

    }
    
    public Expression eval(EvalSpace space, List list) throws Exception {
        Iterator<Object> e = list.getIterator();
        e.next();
        // Each argument form is evaluated here in the given space before it is used.
        Expression ex1 = ((Expression)e.next()).eval(space);
        Expression ex2 = ((Expression)e.next()).eval(space);
        Expression ex3 = ((Expression)e.next()).eval(space);

        if (ex3.getType() == LISP_LIST) {
            List nlist = new List();
            e = ((List) ex3).getIterator();
            while (e.hasNext()) {
                ex3 = (Expression)e.next();
                if (ex3.toString().equalsIgnoreCase(ex2.toString())) {
                    nlist.add(ex1);
                } else {
                    nlist.add(ex3);
                }
            }
            return nlist;
        }

        if (ex3.getType() == LISP_STRING) {
            String newstring = null;
            if (ex1.getType() == LISP_CHAR
                && ex2.getType() == LISP_CHAR) {
                newstring = ex3.toString().replace(
                    ((LispChar) ex2).getCharacter().charValue(),
                    ((LispChar) ex1).getCharacter().charValue());
            } else {
                newstring = StringSubst(ex3.toString(), ex2.toString(),
                                        ex1.toString());
            }
            return new LispString(newstring);
        }
        
        throw new LispException("Attempting to subst on a non list");
    }

}
