/*
 * Less-or-equal test. Strings use String.compareTo, so "B" <= "a" holds since 'B' is 66 and 'a' is
 * 97; other constants use Constant.le.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CompareProc;
import com.pelrara.sync.util.SimpleLisp.Constant;

public class le extends CompareProc{
    public boolean compare(String first,String second){
        return first.compareTo(second)<=0;
    }
    public boolean compare(Constant first,Constant second){
        return first.le(second);
    }
}
