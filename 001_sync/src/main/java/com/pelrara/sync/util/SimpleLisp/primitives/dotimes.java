/*
 * Runs the body forms count times, with the loop symbol bound to 0, 1, and so on up to count-1,
 * inside a pushed space. It then evaluates the optional result form there and pops the space. The
 * count form is evaluated once and must have type 100 or 102. Its intValue is the count, so a zero
 * or negative count skips the body. A LispReturnException ends the loop with its value; other
 * exceptions pop the space and are rethrown.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.DoLoops;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispReturnException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.Symbol;

import java.util.Iterator;

public class dotimes extends DoLoops{
    public Expression eval(EvalSpace space,List list)throws Exception{
        Iterator e = list.getIterator();
        //car list 
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType()!=LISP_LIST)
            throw new LispException("Second parameter of DOTIMES must be a list");
        List dlist = (List)ex; 
        if (dlist.size()<2 || dlist.size()>3)
            throw new LispException("DOTIMES count list '"+dlist+"' must contain 2 items, it contains "+dlist.size());
        Iterator e1 = dlist.getIterator();
        ex=(Expression)e1.next();
        if (ex.getType()!=LISP_SYMBOL)
            throw new LispException("First item in DOTIMES specifier must be a symbol");
        Symbol s = (Symbol)ex;
        ex=((Expression)e1.next()).eval(space);
        int t = ex.getType();
        if (t!=100&&t!=102)
            throw new LispException("Second item in DOTIMES specifier must evaluate to a number");
        BaseNumber n = (BaseNumber)ex;
        int count = n.getNumber().intValue();
        Expression retexp = List.NIL;
        if (e1.hasNext()){
            retexp=(Expression)e1.next();
        }
        int i = 0;
        try{
            space.pushSpace();
            // A new number is bound and overwritten each pass, so the count object evaluated
            // above (a literal or a variable's value) is not changed.
            n = new BaseNumber(0);
            space.let(s.toString(),n);
            // i drives the loop, not the bound number. Body changes to the variable are
            // overwritten on the next pass and never change how many passes run. Example: count 3
            // binds 0, 1, 2.
            while(i<count){
                n.setNumber(new Integer(i));
                while(e.hasNext()){
                    ((Expression)e.next()).eval(space);
                }
                i++;
                e = list.getIterator();
                //car the list
                e.next();
                //ditch the first item, we don't need it again;
                e.next();
            }
        }catch(LispReturnException lre){
            space.popSpace();
            return lre.getReturnValue();
        }catch (Exception exc){
            space.popSpace();
            throw exc;
        }
        // The result form still sees the loop variable. After a full run it holds count-1 (2 for
        // count 3), or 0 if the body never ran.
        retexp = retexp.eval(space);
        space.popSpace();
        return retexp;
    }
}
