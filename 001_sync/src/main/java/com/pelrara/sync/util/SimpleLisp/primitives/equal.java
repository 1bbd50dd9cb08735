/*
 * Equality for the comparison base. Two strings must be identical, case included, by
 * String.equals; other constants are compared with Constant.eq.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CompareProc;
import com.pelrara.sync.util.SimpleLisp.Constant;

public class equal extends CompareProc{
    public boolean compare(String first,String second){
        return first.equals(second);
    }
    public boolean compare(Constant first,Constant second){
        return first.eq(second);
    }
}
