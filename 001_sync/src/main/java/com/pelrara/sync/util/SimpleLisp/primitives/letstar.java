/*
 * Binds local variables one after another. Each init form is evaluated and bound before the next,
 * so (let* ((x 1) (y x)) ...) gives y the value 1. The body then runs in the same pushed space,
 * which is popped on return, on error or on a LispReturnException.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispReturnException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;

import java.util.Iterator;

public class letstar extends MacroPrimitive{
    public letstar(){
        minP=2;
        maxP=-1;
    }
    public boolean checkParameters(List list){
        // Accepts any number of body forms.
        return super.checkParameters(list);
    }
    public Expression eval(EvalSpace space,List list)throws Exception{
        // Pushed before the try so that each exit below pops it exactly once.
        space.pushSpace();
        try{    
            Expression ex;
            Expression e2 = List.NIL;
            ex=list.getNth(1);
            if (ex.getType()!=LISP_LIST)
                throw new LispException("Let assignment list not valid");
            List params = (List)ex;
            Iterator e = params.getIterator();
            Iterator pi;
            while(e.hasNext()){
                ex = (Expression)e.next();
                // A bare symbol or an empty item is rejected. (x) with no init form binds x to
                // NIL.
                if (ex.getType()!=LISP_LIST||((List)ex).isNil())
                    throw new LispException("Invalid let assignment item");
                pi = ((List)ex).getIterator();
                Expression e3 = (Expression)pi.next();
                if (e3.getType()!=LISP_SYMBOL)
                    throw new LispException("First item of let assignment must be a symbol");
                if (pi.hasNext()){
                    // e2 holds each init value in turn and is then reused for the body result. So
                    // with no body forms, the last init value (or NIL) is returned.
                    e2 = ((Expression)pi.next()).eval(space);
                }else{
                    e2 = List.NIL;
                }
                space.let(e3,e2);
            }
            List worklist = new List();
            worklist.set(list,2);
            Iterator w = worklist.getIterator();
            while(w.hasNext()){
                e2=((Expression)w.next()).eval(space);
            }
            space.popSpace();
            return e2;
        }catch (LispReturnException exc){
            space.popSpace();
            return exc.getReturnValue();
        }catch (Exception exc){
            space.popSpace();
            throw exc;
        }
    }
}
