/*
 * Binds local variables in parallel and runs a body. Every init form is evaluated before any
 * binding is made, so (let ((x 1) (y x)) ...) gives y the outer x, not 1. Bindings live in a
 * pushed space that is popped on every exit, and a LispReturnException ends the form with its
 * value.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.EvalSpace;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.LispException;
import com.pelrara.sync.util.SimpleLisp.LispReturnException;
import com.pelrara.sync.util.SimpleLisp.List;
import com.pelrara.sync.util.SimpleLisp.MacroPrimitive;
import com.pelrara.sync.util.SimpleLisp.Symbol;

import java.util.Iterator;

public class let extends MacroPrimitive{
    public let(){
        minP=2;
        maxP=-1;
    }
    public boolean checkParameters(List list){
        // Accepts any number of body forms.
        return super.checkParameters(list);
    }
    public Expression eval(EvalSpace space,List list)throws Exception{
        // Pushed before the try so that each exit path below pops it once.
        space.pushSpace();
        try{    
            Expression ex;
            Expression e2 = List.NIL;
            ex=list.getNth(1);
            if (ex.getType()!=LISP_LIST)
                throw new LispException("Let assignment list not valid");
            List params = (List)ex;
            int numparams = params.size();
            Object nparams[][] = new Object[numparams][2];
            Expression e3;
            Iterator pi;
            Iterator e = params.getIterator();
            for (int i = 0; i < numparams; i++){
                ex = (Expression)e.next();
                // Each item must be a non-empty list headed by a symbol. (x) binds x to NIL, while
                // a bare x is rejected.
                if (ex.getType()!=LISP_LIST||((List)ex).isNil())
                    throw new LispException("Invalid let assignment item");
                pi = ((List)ex).getIterator();
                e3 = (Expression)pi.next();
                if (e3.getType()!=LISP_SYMBOL)
                    throw new LispException("First item of let assignment must be a symbol");
                nparams[i][0] = e3;
                if (pi.hasNext()){
                    nparams[i][1] = ((Expression)pi.next()).eval(space);
                }else{
                    nparams[i][1] = List.NIL;
                }
            }
            // Binding happens only now, after all init values are known.
            for (int i = 0; i< numparams;i++){ 
                space.let((Symbol)nparams[i][0],(Expression)nparams[i][1]);
            }
            List worklist = new List();
            // The body starts at position 2, after the operator and the binding list. The last
            // body value is returned, or NIL if no body form runs.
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
