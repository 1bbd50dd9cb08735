/*
 * Strict greater-than. Strings use String.compareTo, so "abc" > "ab" holds because the longer
 * string wins on a shared prefix; other constants use Constant.gt.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CompareProc;
import com.pelrara.sync.util.SimpleLisp.Constant;

public class gt extends CompareProc{
    public boolean compare(String first,String second){
        return first.compareTo(second)>0;
    }
    public boolean compare(Constant first,Constant second){
        return first.gt(second);
    }
}
