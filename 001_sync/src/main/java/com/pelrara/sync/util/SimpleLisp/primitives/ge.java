/*
 * Greater-or-equal test. Strings compare by character code, so "b" >= "apple" and "a" >= "B" (97
 * against 66) both hold; other constants use Constant.ge.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CompareProc;
import com.pelrara.sync.util.SimpleLisp.Constant;

public class ge extends CompareProc{
    public boolean compare(String first,String second){
        return first.compareTo(second)>=0;
    }
    public boolean compare(Constant first,Constant second){
        return first.ge(second);
    }
}
