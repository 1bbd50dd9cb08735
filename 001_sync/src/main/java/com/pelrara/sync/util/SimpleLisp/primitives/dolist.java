/*
 * Runs the body forms once for each element of an evaluated list, binding the loop symbol to that
 * element inside a pushed space. It then evaluates the optional result form in that space and pops
 * it. A LispReturnException ends the loop early with its value; any other exception pops the space
 * and is rethrown.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.DoLoops;
import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispReturnException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.Symbol;

import java.util.Iterator;

public class dolist extends DoLoops{
    public Expression eval(EvalSpace space,List list)throws Exception{
        Iterator e = list.getIterator();
        //car list 
        e.next();
        Expression ex = (Expression)e.next();
        if (ex.getType()!=LISP_LIST)
            throw new LispException("Second parameter of DOTIMES must be a list");
        List dlist = (List)ex; 
        if (dlist.size()<2 || dlist.size()>3)
            throw new LispException("DOTIMES count list '"+dlist+"' must contain 2 or 3 items, it contains "+dlist.size());
        Iterator e1 = dlist.getIterator();
        ex=(Expression)e1.next();
        if (ex.getType()!=LISP_SYMBOL)
            throw new LispException("First item in DOTIMES specifier must be a symbol");
        Symbol s = (Symbol)ex;
        ex=((Expression)e1.next()).eval(space);
        if (ex.getType()!=LISP_LIST)
            throw new LispException("Second item in DOTIMES specifier must evaluate to a list");
        // Without a third specifier item the result is NIL.
        Expression retexp = List.NIL;
        if (e1.hasNext()){
            retexp=(Expression)e1.next();
        }
        
        e1 = ((List)ex).getIterator();
        try{
            space.pushSpace();
            while(e1.hasNext()){
                // Elements are bound as they are, without evaluation, and every pass rebinds the
                // same name in the same pushed space.
                space.let(s.toString(),(Expression)e1.next());
                while(e.hasNext()){
                    ((Expression)e.next()).eval(space);
                }
                // The body iterator is used up after one pass. A new one is taken and advanced
                // past the operator and the specifier to reach the first body form.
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
        retexp = retexp.eval(space);
        space.popSpace();
        return retexp;
    }
}
