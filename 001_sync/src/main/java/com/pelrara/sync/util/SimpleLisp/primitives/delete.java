/*
 * Removes every element of an evaluated list whose printed form matches the printed value of the
 * item, ignoring case, and returns the resulting list. A leading match is dropped by building a
 * new List and removing its head. Later matches are removed through the iterator.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class delete extends MacroPrimitive{
    public delete(){
        minP=2;
        maxP=2;
    }
    public Expression eval(EvalSpace space,List list)throws Exception{
        Iterator e = list.getIterator();
        // Skips the operator. The item form and the list form follow, and neither has been
        // evaluated yet.
        e.next();
        Expression del = (Expression)e.next();
        Expression ex = (Expression)e.next();
        ex = ex.eval(space);
        if (ex.getType()!=LISP_LIST)
            throw new LispException("Attempting to delete to a non-list");
        List l = (List)ex;
        e = l.getIterator();
        if (e.hasNext()){
            Expression ex2 = (Expression)e.next();
            // The item form is evaluated again for every comparison. Example: item a and list (a b
            // A c) give (b c).
            if (ex2.toString().compareToIgnoreCase(del.eval(space).toString())==0){
                List temp = new List(l);
                temp.removeFirst();
                l=temp;
                e = l.getIterator();
            }
        }
        // Later matches are removed through the iterator, which changes the list object being returned.
        while (e.hasNext()){
            Expression ex2 = (Expression)e.next();
            if (ex2.toString().compareToIgnoreCase(del.eval(space).toString())==0){
                e.remove();
            }
        }
        return l;
    }
}
