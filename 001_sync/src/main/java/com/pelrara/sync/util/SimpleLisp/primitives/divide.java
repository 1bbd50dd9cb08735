/*
 * Division primitive. evalNumber divides the first number by the second. specialSingle answers a
 * lone argument with its multiplicative inverse, so 4 on its own gives one quarter.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CumalativeNumericProc;
import com.pelrara.sync.util.SimpleLisp.LispNumber;

public class divide extends CumalativeNumericProc{
    public LispNumber evalNumber(LispNumber first,LispNumber second)throws Exception{
        return first.divide(second);
    }
    public LispNumber specialSingle(LispNumber first){
        return first.multInverse();
    }
}
